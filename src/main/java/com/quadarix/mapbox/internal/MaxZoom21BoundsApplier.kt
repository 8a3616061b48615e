/*
 * Caps the camera's maximum zoom at 21 on the provider's map, doing nothing while the map is null.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.CameraBoundsOptions

internal object MaxZoom21BoundsApplier {

    fun apply(provider: MapProvider) {
        provider.map?.setBounds(
            CameraBoundsOptions.Builder()
                .maxZoom(21.0)
                .build()
        )
    }
}

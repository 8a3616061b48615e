/*
 * Caps the camera's maximum zoom at 25 on the provider's map, doing nothing while the map is null.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.CameraBoundsOptions

internal object MaxZoom25BoundsApplier {

    fun apply(provider: MapProvider) {
        provider.map?.setBounds(
            CameraBoundsOptions.Builder()
                .maxZoom(25.0)
                .build()
        )
    }
}

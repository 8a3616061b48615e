// Stand-in for the Mapbox Maps SDK's scale bar plugin: the map view's scale bar settings.
package com.mapbox.maps.plugin.scalebar

import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.OrnamentSettings

val MapView.scalebar: OrnamentSettings
    get() = scaleBarSettings

// Stand-in for the Mapbox Maps SDK's attribution plugin: the map view's attribution settings.
package com.mapbox.maps.plugin.attribution

import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.OrnamentSettings

val MapView.attribution: OrnamentSettings
    get() = attributionSettings

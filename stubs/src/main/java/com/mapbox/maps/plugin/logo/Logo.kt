// Stand-in for the Mapbox Maps SDK's logo plugin: the map view's logo settings.
package com.mapbox.maps.plugin.logo

import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.OrnamentSettings

val MapView.logo: OrnamentSettings
    get() = logoSettings

// Stand-in for the Mapbox Maps SDK's ornament plugins (attribution, logo, scale bar): their settings as data.
package com.mapbox.maps.plugin

class OrnamentSettings(var marginLeft: Float = 0f) {
    var marginTop = 0f
    var marginRight = 0f
    var marginBottom = 0f
    var enabled = true
}

// Stand-in for the Mapbox SDK's com.mapbox.common.Cancelable: ends a subscription or an animation.
package com.mapbox.common

fun interface Cancelable {
    fun cancel()
}

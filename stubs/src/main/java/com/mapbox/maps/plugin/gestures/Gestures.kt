// Stand-in for the Mapbox Maps SDK's gestures plugin: the map's click and move listeners, which the map view's taps and drags call.
package com.mapbox.maps.plugin.gestures

import com.mapbox.geojson.Point
import com.mapbox.maps.MapboxMap

fun interface OnMapClickListener {
    /** True when the click is handled, so later listeners don't get it. */
    fun onMapClick(point: Point): Boolean
}

interface OnMoveListener {
    /**
     * These methods take no arguments here; the real Mapbox OnMoveListener methods each receive
     * the MoveGestureDetector.
     */
    fun onMoveBegin()

    /** True when the listener moved the camera itself. */
    fun onMove(): Boolean

    fun onMoveEnd()
}

object GesturesUtils {
    @JvmStatic
    fun addOnMapClickListener(map: MapboxMap, listener: OnMapClickListener) {
        map.clickListeners.add(listener)
    }

    @JvmStatic
    fun addOnMoveListener(map: MapboxMap, listener: OnMoveListener) {
        map.moveListeners.add(listener)
    }
}

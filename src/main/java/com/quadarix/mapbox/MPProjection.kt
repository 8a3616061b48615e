/*
 * Snapshots the Mapbox camera at construction and converts between screen pixels and map
 * coordinates. Zoom values and the visible region are computed once, so an instance does not
 * follow later camera moves. Both conversions run on the main thread, blocking a background caller
 * until Mapbox answers. The visible region projects the four view corners and spans their
 * extremes.
 */
package com.quadarix.mapbox

import android.graphics.Point
import android.os.Looper
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.ScreenCoordinate
import com.quadarix.core.MPIProjection
import com.quadarix.core.models.MPLatLng
import com.quadarix.core.models.MPLatLngBounds
import com.quadarix.core.models.MPVisibleRegion
import com.quadarix.mapbox.converters.toMPLatLng
import com.quadarix.mapbox.converters.toPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class MPProjection(internal val mapboxMap: MapboxMap, private val mapView: MapView): MPIProjection {
    /**
     * Reported zoom is one level above the native Mapbox zoom; a camera zoom of 16.0 gives 17.0
     * here.
     */
    override val zoom = mapboxMap.cameraState.zoom.toFloat() + 1
    override val nativeZoom: Float = mapboxMap.cameraState.zoom.toFloat()
    private val maxZoom: Float = mapboxMap.bounds.maxZoom.toFloat()
    /**
     * The corners are projected during construction, so a view whose width and height are still
     * zero maps all four corners from the same pixel.
     */
    override val visibleRegion: MPVisibleRegion = computeVisibleRegion()

    private fun computeVisibleRegion(): MPVisibleRegion {
        val topLeft     = fromScreenLocation(Point(0, 0))
        val topRight    = fromScreenLocation(Point(mapView.width, 0))
        val bottomLeft  = fromScreenLocation(Point(0, mapView.height))
        val bottomRight = fromScreenLocation(Point(mapView.width, mapView.height))

        val latLngBounds =  computeBounds(topLeft, topRight, bottomLeft, bottomRight)
        return MPVisibleRegion(topLeft, topRight, bottomLeft, bottomRight, latLngBounds)
    }

    override fun fromScreenLocation(screenPoint: Point): MPLatLng {
        val point = ScreenCoordinate(screenPoint.x.toDouble(), screenPoint.y.toDouble())
        // Off the main thread, runBlocking switches to Dispatchers.Main and holds the calling
        // thread until the coordinate comes back.
        val result = if(Looper.getMainLooper().thread == Thread.currentThread()) {
             mapboxMap.coordinateForPixel(point)
        } else {
            runBlocking(Dispatchers.Main) {
                mapboxMap.coordinateForPixel(point)
            }
        }
        return result!!.toMPLatLng()
    }

    override fun toScreenLocation(latLng: MPLatLng): Point? {
        val point = latLng.toPoint()
        val result = if(Looper.getMainLooper().thread == Thread.currentThread()) {
            mapboxMap.pixelForCoordinate(point)

        } else {
            runBlocking(Dispatchers.Main) {
                mapboxMap.pixelForCoordinate(point)
            }
        }

        // A coordinate of -1 is treated as having no screen location.
        if(result != null && result.x != -1.0 && result.y != -1.0)
            return Point(result.x.toInt(), result.y.toInt())

        return null
    }

    private fun computeBounds(topLeft: MPLatLng, topRight: MPLatLng, bottomLeft: MPLatLng, bottomRight: MPLatLng): MPLatLngBounds {
        // Min and max over all four corners keep the bounds enclosing a rotated or tilted view;
        // corner longitudes 10, 12, 9, 11 give 9 to 12.
        val minLng = listOf(topLeft.lng, topRight.lng, bottomLeft.lng, bottomRight.lng).min()
        val minLat = listOf(topLeft.lat, topRight.lat, bottomLeft.lat, bottomRight.lat).min()
        val maxLng = listOf(topLeft.lng, topRight.lng, bottomLeft.lng, bottomRight.lng).max()
        val maxLat = listOf(topLeft.lat, topRight.lat, bottomLeft.lat, bottomRight.lat).max()

        val southwest =  MPLatLng(minLat, minLng)
        val northeast = MPLatLng(maxLat, maxLng)
        return MPLatLngBounds(southwest, northeast)
    }
}

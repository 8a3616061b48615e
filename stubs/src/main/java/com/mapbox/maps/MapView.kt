// Stand-in for the Mapbox Maps SDK's MapView (com.mapbox.maps): holds the map, its view annotations and ornament settings, and turns taps and drags into the map's gestures; it draws nothing.
package com.mapbox.maps

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import com.mapbox.maps.plugin.OrnamentSettings
import com.mapbox.maps.viewannotation.ViewAnnotationManager
import kotlin.math.hypot

class MapView(context: Context) : FrameLayout(context) {

    val mapboxMap = MapboxMap(this)
    val viewAnnotationManager = ViewAnnotationManager(this)
    internal val attributionSettings = OrnamentSettings(marginLeft = 92f)
    internal val logoSettings = OrnamentSettings()
    internal val scaleBarSettings = OrnamentSettings()

    private var lastX = 0f
    private var lastY = 0f
    private var moving = false

    /** A tap clicks the map at its point; a drag moves the camera with the finger. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only one-finger taps and drags; the SDK's gestures plugin also pinch-zooms, rotates,
        // tilts, double-taps and flings.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> moving = false
            MotionEvent.ACTION_MOVE -> {
                if (!moving && hypot(event.x - lastX, event.y - lastY) > ViewConfiguration.get(context).scaledTouchSlop) {
                    moving = true
                    mapboxMap.moveListeners.toList().forEach { it.onMoveBegin() }
                }
                if (!moving) return true
                // A listener that moved the camera itself keeps the map from following the finger.
                if (mapboxMap.moveListeners.toList().map { it.onMove() }.none { it }) {
                    val center = mapboxMap.pixelForCoordinate(mapboxMap.cameraState.center)
                    val to = ScreenCoordinate(center.x - (event.x - lastX), center.y - (event.y - lastY))
                    mapboxMap.setCamera(CameraOptions.Builder().center(mapboxMap.coordinateForPixel(to)).build())
                }
            }
            MotionEvent.ACTION_UP -> if (moving) {
                mapboxMap.moveListeners.toList().forEach { it.onMoveEnd() }
            } else {
                val point = mapboxMap.coordinateForPixel(ScreenCoordinate(event.x.toDouble(), event.y.toDouble()))
                mapboxMap.clickListeners.toList().firstOrNull { it.onMapClick(point) }
            }
        }
        lastX = event.x
        lastY = event.y
        return true
    }
}

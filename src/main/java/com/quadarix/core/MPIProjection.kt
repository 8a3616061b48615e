/*
 * Lets shared code turn screen points into coordinates and coordinates into pixels for one camera
 * state without knowing the map SDK; callers must handle a null pixel from toScreenLocation.
 */
package com.quadarix.core

import android.graphics.Point
import com.quadarix.core.models.MPLatLng
import com.quadarix.core.models.MPVisibleRegion

/**
 * Converts between map coordinates and screen pixels for one camera state.
 */
interface MPIProjection {
    /**
     * The SDK's zoom level of the camera.
     */
    val zoom: Float

    /**
     * The zoom level as the map itself counts it.
     */
    val nativeZoom: Float

    val visibleRegion: MPVisibleRegion

    fun fromScreenLocation(screenPoint: Point): MPLatLng

    /**
     * @return the pixel of the coordinate, or null when it has none
     */
    fun toScreenLocation(latLng: MPLatLng): Point?
}

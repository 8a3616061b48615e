/*
 * Reads the center, zoom, pitch and bearing of a Mapbox CameraState and builds an MPCameraPosition
 * from them. Each double is narrowed to float, and the bearing passes through unchanged.
 */
package com.quadarix.mapbox.converters.internal

import com.mapbox.maps.CameraState
import com.quadarix.core.models.MPCameraPosition
import com.quadarix.mapbox.converters.toMPLatLng

/**
 * Holds no state, so this single object serves every map.
 */
internal object CameraStateConverter {

    /**
     * The SDK's zoom is one above the Mapbox camera zoom, as CameraOperator takes one off when it
     * moves the camera: camera zoom 16.0 gives 17.0. Pitch becomes tilt.
     */
    fun toMPCameraPosition(cameraState: CameraState): MPCameraPosition =
        MPCameraPosition.Builder()
            .setTarget(cameraState.center.toMPLatLng())
            .setZoom(cameraState.zoom.toFloat() + 1)
            .setTilt(cameraState.pitch.toFloat())
            .setBearing(cameraState.bearing.toFloat())
            .build()
}

/*
 * Forwards Mapbox gesture move callbacks to the SDK's camera listener as start and move events.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.plugin.gestures.OnMoveListener
import com.quadarix.core.models.MPCameraEvent
import com.quadarix.core.models.MPCameraEventListener

/**
 * Tells the listener that the user moves the camera. The end of the move is told by the camera
 * going idle, which CameraEventSetup reports.
 */
internal class CameraMoveListener(private val listener: MPCameraEventListener) : OnMoveListener {

    override fun onMoveBegin() {
        // Sent once at the start of each drag, before any ON_MOVE; ON_MOVE then fires on every
        // step of the drag.
        listener.onCameraEvent(MPCameraEvent.MOVE_STARTED_GESTURE)
    }

    /** The map follows the finger: the listener does not move the camera itself. */
    override fun onMove(): Boolean {
        listener.onCameraEvent(MPCameraEvent.ON_MOVE)
        return false
    }

    override fun onMoveEnd() {
    }
}

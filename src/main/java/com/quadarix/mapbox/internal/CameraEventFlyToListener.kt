/*
 * Turns Android animator callbacks into the SDK's camera events for one camera animation. The
 * cancelled flag is set by onAnimationCancel and read by onAnimationEnd, which Android also calls
 * after a cancel. The flag is never reset, so an instance reused after a cancel would not report
 * FINISHED again.
 */
package com.quadarix.mapbox.internal

import android.animation.Animator
import com.quadarix.core.models.MPCameraEvent
import com.quadarix.core.models.MPCameraEventListener

/**
 * Tells the listener of one camera animation that it started, and that it finished or was
 * cancelled; a cancelled animation does not also report FINISHED.
 */
internal class CameraEventFlyToListener(private val listener: MPCameraEventListener?) : Animator.AnimatorListener {

    private var cancelled = false

    override fun onAnimationStart(animation: Animator) {
        // With a null listener, every callback does nothing.
        listener?.onCameraEvent(MPCameraEvent.MOVE_STARTED_API_ANIMATION)
    }

    override fun onAnimationEnd(animation: Animator) {
        if (!cancelled) {
            listener?.onCameraEvent(MPCameraEvent.FINISHED)
        }
    }

    override fun onAnimationCancel(animation: Animator) {
        cancelled = true
        listener?.onCameraEvent(MPCameraEvent.MOVE_CANCELLED)
    }

    override fun onAnimationRepeat(animation: Animator) {
    }
}

// Every animateCamera with a listener reports the same way, whatever it moves to and for how long.
internal typealias DurationCameraEventFlyToListener = CameraEventFlyToListener
internal typealias PositionCameraEventFlyToListener = CameraEventFlyToListener
internal typealias PositionDurationCameraEventFlyToListener = CameraEventFlyToListener
internal typealias BoundsCameraEventFlyToListener = CameraEventFlyToListener
internal typealias BoundsDurationCameraEventFlyToListener = CameraEventFlyToListener

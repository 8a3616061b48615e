/*
 * Turns map camera activity into MPCameraEvent callbacks on one listener. start() registers a
 * gesture move listener, a camera-animation lifecycle listener that maps animator start, end,
 * cancel and interrupt to events, and a camera-changed subscription that reports IDLE after a
 * pause. The subscription handle goes into provider.pendingJobs. With no listener nothing is
 * registered, and the gesture and IDLE hooks are skipped when provider.map is null.
 */
package com.quadarix.mapbox.internal

import android.animation.ValueAnimator
import com.mapbox.maps.plugin.animation.CameraAnimationsLifecycleListener
import com.mapbox.maps.plugin.animation.CameraAnimationsUtils
import com.mapbox.maps.plugin.animation.CameraAnimatorType
import com.mapbox.maps.plugin.gestures.GesturesUtils
import com.quadarix.core.models.MPCameraEvent
import com.quadarix.core.models.MPCameraEventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Sets up camera event subscriptions */
internal class CameraEventSetup(
    private val listener: MPCameraEventListener?,
    private val provider: MapProvider
) {
    fun start() {
        if (listener == null) return
        provider.map?.let { GesturesUtils.addOnMoveListener(it, CameraMoveListener(listener)) }
        val camera = CameraAnimationsUtils.getCamera(provider.mapView)
        camera.addCameraAnimationsLifecycleListener(object : CameraAnimationsLifecycleListener {
            override fun onAnimatorCancelling(type: CameraAnimatorType, animator: ValueAnimator, owner: String?) {
                listener.onCameraEvent(MPCameraEvent.MOVE_CANCELLED)
            }
            // These callbacks fire per animator, so an animation that drives several
            // CameraAnimatorTypes may report FINISHED more than once.
            override fun onAnimatorEnding(type: CameraAnimatorType, animator: ValueAnimator, owner: String?) {
                listener.onCameraEvent(MPCameraEvent.FINISHED)
            }
            // A new animator replacing a running one is reported the same way as a cancel.
            override fun onAnimatorInterrupting(
                type: CameraAnimatorType,
                runningAnimator: ValueAnimator,
                runningAnimatorOwner: String?,
                newAnimator: ValueAnimator,
                newAnimatorOwner: String?
            ) {
                listener.onCameraEvent(MPCameraEvent.MOVE_CANCELLED)
            }
            override fun onAnimatorStarting(type: CameraAnimatorType, animator: ValueAnimator, owner: String?) {
                listener.onCameraEvent(MPCameraEvent.MOVE_STARTED_API_ANIMATION)
            }
        })
        provider.map?.let { map ->
            var job: Job? = null
            // The subscription is kept in provider.pendingJobs so its holder can cancel it
            // later.
            provider.pendingJobs.add(
                map.subscribeCameraChanged {
                    // Reports IDLE once the camera has stopped changing for 100 ms
                    job?.cancel()
                    // Each change cancels the pending job and starts a new one, so bursts collapse
                    // into one IDLE; for example, changes at 0, 50 and 120 ms give a single IDLE
                    // at about 220 ms.
                    job = CoroutineScope(Dispatchers.Default).launch {
                        delay(100)
                        // The delay runs on Dispatchers.Default, but the listener is always called
                        // on provider.mainDispatcher.
                        withContext(provider.mainDispatcher) {
                            listener.onCameraEvent(MPCameraEvent.IDLE)
                        }
                    }
                }
            )
        }
    }
}

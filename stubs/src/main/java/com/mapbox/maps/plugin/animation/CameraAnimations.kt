// Stand-in for the Mapbox Maps SDK's camera animations plugin: flyTo animates the map's camera on the main looper, and lifecycle listeners hear of each animation.
package com.mapbox.maps.plugin.animation

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import com.mapbox.common.Cancelable
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap

enum class CameraAnimatorType { CENTER }

interface CameraAnimationsLifecycleListener {
    fun onAnimatorStarting(type: CameraAnimatorType, animator: ValueAnimator, owner: String?)

    fun onAnimatorInterrupting(
        type: CameraAnimatorType,
        runningAnimator: ValueAnimator,
        runningAnimatorOwner: String?,
        newAnimator: ValueAnimator,
        newAnimatorOwner: String?
    )

    fun onAnimatorEnding(type: CameraAnimatorType, animator: ValueAnimator, owner: String?)

    fun onAnimatorCancelling(type: CameraAnimatorType, animator: ValueAnimator, owner: String?)
}

class MapAnimationOptions private constructor(val duration: Long?) {
    class Builder {
        private var duration: Long? = null

        fun duration(duration: Long) = apply { this.duration = duration }
        fun build() = MapAnimationOptions(duration)
    }
}

class CameraAnimationsPlugin internal constructor(private val map: MapboxMap) {

    private val lifecycleListeners = mutableListOf<CameraAnimationsLifecycleListener>()
    private var running: ValueAnimator? = null
    private var interrupting = false

    fun addCameraAnimationsLifecycleListener(listener: CameraAnimationsLifecycleListener) {
        lifecycleListeners.add(listener)
    }

    /**
     * Moves each field that the options set from where the camera is to the option's value, in
     * equal steps over the duration ([DEFAULT_DURATION] ms when none is given). A new animation
     * interrupts the running one.
     */
    internal fun flyTo(options: CameraOptions, animationOptions: MapAnimationOptions?, listener: Animator.AnimatorListener?): Cancelable {
        val from = map.cameraState
        // One animator carries every field and is always reported as CENTER; the real plugin runs
        // one animator per camera property (center, zoom, bearing, pitch, padding, anchor), each
        // with its own CameraAnimatorType, so its listeners hear of several.
        val animator = ValueAnimator.ofFloat(0f, 1f).setDuration(animationOptions?.duration ?: DEFAULT_DURATION)
        var cancelled = false
        animator.addUpdateListener {
            val f = it.animatedFraction.toDouble()
            // Steps each field in a straight line from start to end; the real Mapbox flyTo instead
            // follows a flight curve that zooms out and back in on long moves.
            fun step(start: Double, end: Double?) = end?.let { start + (it - start) * f }
            map.setCamera(
                CameraOptions.Builder()
                    .center(options.center?.let {
                        Point.fromLngLat(step(from.center.longitude(), it.longitude())!!, step(from.center.latitude(), it.latitude())!!)
                    })
                    .zoom(step(from.zoom, options.zoom))
                    .bearing(step(from.bearing, options.bearing))
                    .pitch(step(from.pitch, options.pitch))
                    .padding(options.padding)
                    .build()
            )
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationCancel(animation: Animator) {
                cancelled = true
                if (!interrupting) lifecycleListeners.toList().forEach { it.onAnimatorCancelling(TYPE, animator, null) }
            }

            override fun onAnimationEnd(animation: Animator) {
                if (running == animator) running = null
                if (!cancelled) lifecycleListeners.toList().forEach { it.onAnimatorEnding(TYPE, animator, null) }
            }
        })
        listener?.let { animator.addListener(it) }
        running?.let { old ->
            lifecycleListeners.toList().forEach { it.onAnimatorInterrupting(TYPE, old, null, animator, null) }
            interrupting = true
            old.cancel()
            interrupting = false
        }
        lifecycleListeners.toList().forEach { it.onAnimatorStarting(TYPE, animator, null) }
        running = animator
        animator.start()
        return Cancelable { animator.cancel() }
    }

    private companion object {
        val TYPE = CameraAnimatorType.CENTER
        const val DEFAULT_DURATION = 1000L
    }
}

object CameraAnimationsUtils {
    @JvmStatic
    fun getCamera(mapView: MapView): CameraAnimationsPlugin = mapView.mapboxMap.camera
}

fun MapboxMap.flyTo(
    cameraOptions: CameraOptions,
    animationOptions: MapAnimationOptions? = null,
    animatorListener: Animator.AnimatorListener? = null
): Cancelable = camera.flyTo(cameraOptions, animationOptions, animatorListener)

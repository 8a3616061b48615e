package com.quadarix.mapbox.internal

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.mapbox.maps.MapView

/**
 * Runs [onDestroyed] once, when the activity that shows this map view is destroyed. Without an
 * activity it never runs.
 */
internal fun MapView.handleOnDestroyed(activity: Activity?, onDestroyed: () -> Unit) {
    activity?.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
        override fun onActivityDestroyed(destroyed: Activity) {
            destroyed.unregisterActivityLifecycleCallbacks(this)
            onDestroyed()
        }

        override fun onActivityCreated(created: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(started: Activity) {}
        override fun onActivityResumed(resumed: Activity) {}
        override fun onActivityPaused(paused: Activity) {}
        override fun onActivityStopped(stopped: Activity) {}
        override fun onActivitySaveInstanceState(saved: Activity, outState: Bundle) {}
    })
}

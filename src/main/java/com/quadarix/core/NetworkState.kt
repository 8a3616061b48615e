/*
 * Combines a process-wide online switch, held in a volatile field so a change shows on every
 * thread, with Android's connectivity check. isOnline tests the switch first and only then asks
 * for the application context that QuadaRix holds, so with the switch off no system service is
 * queried.
 */
package com.quadarix.core

import android.content.Context
import android.net.ConnectivityManager

/**
 * Whether the SDK may use the network: the device's connection together with the online mode,
 * which an app may turn off.
 */
internal object NetworkState {
    @Volatile
    private var onlineModeEnabled = true

    @JvmStatic
    fun isOnlineModeEnabled(): Boolean = onlineModeEnabled

    @JvmStatic
    fun setOnlineModeEnabled(enabled: Boolean) {
        onlineModeEnabled = enabled
    }

    /**
     * @return whether the device has a connected network; false without a context
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context?): Boolean {
        // Yields false when the context is null or the service is not a ConnectivityManager.
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        return manager.activeNetworkInfo?.isConnected == true
    }

    /**
     * @return whether online mode is on and the device has a network
     */
    @JvmStatic
    fun isOnline(): Boolean = onlineModeEnabled && isNetworkAvailable(QuadaRix.getApplicationContext())
}

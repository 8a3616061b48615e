/*
 * Preloads a plan from JavaScript settings and resolves the promise with the result's id as a
 * string.
 */
package com.selroza

import com.lannelio.fplan.api.app.LanneLioPlan
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap

internal suspend fun preloadPlanSuspend(settings: ReadableMap, promise: Promise) {
    try {
        val sdkSettings = LannelioMapViewSettings.fromSettings(settings)
        // Settings that cannot be parsed reject with INVALID_SETTINGS, and no preload runs.
        if (sdkSettings == null) {
            promise.reject("INVALID_SETTINGS", "Invalid settings for preload")
            return
        }
        val result = LanneLioPlan.preloader.preloadPlan(
            link = sdkSettings.link,
            additionalParams = sdkSettings.params,
            debugEnabled = sdkSettings.isDebugEnabled
        )
        promise.resolve(result.id.toString())
    } catch (e: Exception) {
        promise.reject("PRELOAD_ERROR", e.message, e)
    }
}

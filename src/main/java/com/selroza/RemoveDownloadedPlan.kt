/*
 * Removes one downloaded plan, identified by the expoKey and version in a JavaScript map;
 * exceptions are logged rather than thrown.
 */
package com.selroza

import com.lannelio.fplan.api.app.LanneLioPlan
import com.lannelio.fplan.api.downloader.LanneLioDownloadedPlanInfo
import com.facebook.react.bridge.ReadableMap

internal suspend fun removeDownloadedPlanSuspend(downloadedPlanInfo: ReadableMap) {
    try {
        val expoKey = downloadedPlanInfo.getString("expoKey")
        // A null or blank expoKey is logged, and nothing is removed.
        if (expoKey.isNullOrBlank()) {
            Logger.e("Missing expoKey in removeDownloadedPlan", null)
            return
        }
        val version = downloadedPlanInfo.getInt("version")
        val info = LanneLioDownloadedPlanInfo(expoKey, version)
        LanneLioPlan.downloader.removeDownloadedPlan(info)
    } catch (e: Exception) {
        Logger.e("Failed to remove downloaded plan", e)
    }
}

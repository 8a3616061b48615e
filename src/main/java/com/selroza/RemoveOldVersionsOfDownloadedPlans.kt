package com.selroza

import com.lannelio.fplan.api.app.LanneLioPlan

internal suspend fun removeOldVersionsOfDownloadedPlansSuspend(expoKey: String?) {
    try {
        LanneLioPlan.downloader.removeOldVersionsOfDownloadedPlans(expoKey)
    } catch (e: Exception) {
        // Errors from the downloader are only logged, as the module launches this with no handler.
        Logger.e("Failed to remove old versions of downloaded plans: $expoKey", e)
    }
}

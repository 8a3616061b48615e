package com.selroza

import com.lannelio.fplan.api.app.LanneLioPlan

internal suspend fun removeAllDownloadedPlansSuspend() {
    try {
        LanneLioPlan.downloader.removeAllDownloadedPlans()
    } catch (e: Exception) {
        // Failures are only logged: the module launches this with no one to hand them to.
        Logger.e("Failed to remove all downloaded plans", e)
    }
}

package com.selroza

import com.lannelio.fplan.api.app.LanneLioPlan

internal suspend fun removeOldVersionsOfDownloadedPlansSuspend(expoKey: String?) {
    // Errors from the downloader propagate to the caller uncaught.
    LanneLioPlan.downloader.removeOldVersionsOfDownloadedPlans(expoKey)
}

package com.selroza

import com.lannelio.fplan.api.app.LanneLioPlan

internal suspend fun removeAllDownloadedPlansSuspend() {
    // Exceptions are not caught here and propagate to the caller.
    LanneLioPlan.downloader.removeAllDownloadedPlans()
}

/*
 * After the given number of seconds, an error replaces a status still in Loading or
 * Initialization. That error names the stage that timed out and is copied to preloadedPlanInfo.
 * Any other status is left unchanged; 60 seconds means a 60000 ms delay.
 */
package com.lannelio.fplan.ui

import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.app.model.LanneLioPlanStatus
import kotlinx.coroutines.delay

internal suspend fun LanneLioPresenter.runTimeoutTimer(seconds: Long) {
    delay(seconds * 1000)
    val current = _planStatusFlow.value
    val timeoutStatus = when (current) {
        is LanneLioPlanStatus.Loading ->
            LanneLioPlanStatus.Error(LanneLioError.PlanLoadingError("Loading Timeout"))

        is LanneLioPlanStatus.Initialization ->
            LanneLioPlanStatus.Error(LanneLioError.PlanLoadingError("Initialization Timeout"))

        else -> return
    }
    _planStatusFlow.value = timeoutStatus
    preloadedPlanInfo?.updateStatus(timeoutStatus)
}

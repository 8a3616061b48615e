/*
 * Sends a plan error report through PlanErrorRequest and only logs a warning on failure. Nothing
 * is returned or rethrown.
 */
package com.lannelio.fplan.ui

import android.util.Log
import com.lannelio.fplan.api.app.model.LanneLioResult
import com.lannelio.fplan.network.planErrorRequest.PlanErrorRequest
import com.lannelio.fplan.network.planErrorRequest.PlanErrorRequestModel

internal suspend fun LanneLioPresenter.reportPlanError(model: PlanErrorRequestModel) {
    when (val result = PlanErrorRequest.perform(model)) {
        is LanneLioResult.Failure -> Log.w("LanneLioPresenter", "PlanErrorRequest failed: ${result.error}")
        is LanneLioResult.Success -> Unit
    }
}

/*
 * Reloads the presenter's plan using the link, params and debug flag from the settings.
 */
package com.selroza

import com.lannelio.fplan.api.app.ILanneLioPlanPresenter
import com.facebook.react.bridge.ReadableMap

internal suspend fun reloadPlanSuspend(settings: ReadableMap?, presenter: ILanneLioPlanPresenter) {
    // Null or unparseable settings pass null for all three values.
    val config = settings?.let { LannelioMapViewSettings.fromSettings(it) }
    presenter.reloadPlan(config?.link, config?.params, isDebugModeEnabled = config?.isDebugEnabled)
}

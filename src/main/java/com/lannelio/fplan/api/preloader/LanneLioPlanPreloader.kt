/*
 * Keeps a process-wide registry of plans loaded ahead of display, each entry pairing the plan's
 * info with the presenter built for it. preloadPlan creates the info and asks LanneLioPlan for a
 * preloaded presenter, getPreloadedPlanPresenter hands the presenter out by that info, and
 * disposal removes the entry and tears the presenter down. The calls that change the map are
 * marked for the main thread.
 */
package com.lannelio.fplan.api.preloader

import androidx.annotation.MainThread
import com.lannelio.fplan.api.app.ILanneLioPlanPresenter
import com.lannelio.fplan.api.app.LanneLioPlan
import com.lannelio.fplan.api.app.model.LanneLioLinkType
import com.lannelio.fplan.api.app.model.LanneLioPlanParameter
import com.lannelio.fplan.ui.LanneLioPresenter

/**
 * Loads plans before any view shows them. Each preloaded plan keeps its presenter, and so its
 * WebView, until it is disposed; a view takes the presenter by the plan's id.
 */
public object LanneLioPlanPreloader {

    /**
     * Insertion order gives preloadedPlansInfo its oldest-first order. Keys compare by identity,
     * since the info class defines no equality, so only the very object returned by preloadPlan
     * finds its presenter.
     */
    private val presenters = LinkedHashMap<LanneLioPreloadedPlanInfo, ILanneLioPlanPresenter>()

    /** The plans preloaded and not yet disposed, oldest first. */
    public val preloadedPlansInfo: List<LanneLioPreloadedPlanInfo>
        get() = presenters.keys.toList()

    /**
     * Starts loading the plan in a presenter of its own. Call it on the main thread, where the
     * presenter makes its WebView.
     */
    @MainThread
    public fun preloadPlan(
        link: LanneLioLinkType,
        additionalParams: List<LanneLioPlanParameter> = emptyList(),
        debugEnabled: Boolean = false,
    ): LanneLioPreloadedPlanInfo {
        val info = LanneLioPreloadedPlanInfo(link)
        presenters[info] = LanneLioPlan.createPreloadedPlanPresenter(
            planLink = link,
            additionalParams = additionalParams,
            preloadedPlanInfo = info,
            isDebugModeEnabled = debugEnabled,
        )
        return info
    }

    /**
     * Null once the plan is disposed, or for an info that was never preloaded.
     */
    public fun getPreloadedPlanPresenter(info: LanneLioPreloadedPlanInfo): ILanneLioPlanPresenter? = presenters[info]

    /**
     * The entry is removed before anything else, so the plan leaves the registry even when no
     * disposal runs: only a LanneLioPresenter is disposed, and an unknown info does nothing.
     */
    @MainThread
    public fun disposePreloadedPlan(info: LanneLioPreloadedPlanInfo) {
        (presenters.remove(info) as? LanneLioPresenter)?.disposeInternal()
    }

    @MainThread
    public fun removeAllPreloadedPlans() {
        // preloadedPlansInfo is a fresh copy of the keys, so removing entries while looping over
        // it does not disturb the iteration.
        preloadedPlansInfo.forEach { disposePreloadedPlan(it) }
    }
}

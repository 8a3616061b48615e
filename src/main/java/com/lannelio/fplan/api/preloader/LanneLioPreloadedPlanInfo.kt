/*
 * Holds one preloaded plan's link, a random identity and its latest status, which starts as
 * loading and changes only through updateStatus, open to code in this module.
 */
package com.lannelio.fplan.api.preloader

import com.lannelio.fplan.api.app.model.LanneLioLinkType
import com.lannelio.fplan.api.app.model.LanneLioPlanStatus
import java.util.UUID

/**
 * A plan that [LanneLioPlanPreloader] keeps loading in the background. Its presenter shares its
 * [id] and reports each status here.
 */
public class LanneLioPreloadedPlanInfo internal constructor(
    public var planLink: LanneLioLinkType,
) {
    /**
     * A new random UUID for each instance, so two preloads of the same link still differ.
     */
    public val id: UUID = UUID.randomUUID()

    public var status: LanneLioPlanStatus = LanneLioPlanStatus.Loading(0)
        private set

    internal fun updateStatus(status: LanneLioPlanStatus) {
        this.status = status
    }
}

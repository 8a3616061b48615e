/*
 * Carries a serializable route between two booths; the JSON key time fills duration, and any key
 * left out keeps its default.
 */
package com.lannelio.fplan.jsInteraction.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class LanneLioDirection(
    val distance: String = "",
    @SerialName("time")
    val duration: Double = 0.0,
    val from: LanneLioBooth? = null,
    val to: LanneLioBooth? = null,
    val lines: List<LanneLioLine> = emptyList()
)

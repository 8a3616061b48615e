/*
 * Serializable segment between two points, written under the keys p0 and p1, with an optional
 * weight.
 */
package com.lannelio.fplan.jsInteraction.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LanneLioLine(
    @SerialName("p0")
    val startPoint: LanneLioPoint,
    @SerialName("p1")
    val endPoint: LanneLioPoint,
    val weight: Double? = null,
)

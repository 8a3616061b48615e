/*
 * Serializable details record where type is the only field without a default, so decoding requires
 * it.
 */
package com.lannelio.fplan.jsInteraction.model

import kotlinx.serialization.Serializable

@Serializable
data class LanneLioDetails(
    val id: Int = 0,
    val type: LanneLioDetailsType,
    val name: String = "",
    val externalId: String = "",
    val boothsNames: List<String> = emptyList()
)

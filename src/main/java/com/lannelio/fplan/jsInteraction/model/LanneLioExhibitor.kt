/*
 * Serializable exhibitor record whose externalId and booths default to empty when omitted from
 * input.
 */
package com.lannelio.fplan.jsInteraction.model

import kotlinx.serialization.Serializable

@Serializable
data class LanneLioExhibitor(
    val id: Int,
    val name: String,
    val externalId: String = "",
    val booths: List<Int> = emptyList()
)

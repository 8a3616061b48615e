/*
 * Serializable category record; name and exhibitor ids default to empty when absent.
 */
package com.lannelio.fplan.jsInteraction.model

import kotlinx.serialization.Serializable

@Serializable
data class LanneLioCategory(
    val id: Int,
    val name: String = "",
    val exhibitors: List<Int> = emptyList()
)

/*
 * Serializable booth record carrying its layer and the integer ids of its exhibitors.
 */
package com.lannelio.fplan.jsInteraction.model

import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so decoding fails without it but tolerates other missing keys.
 */
@Serializable
data class LanneLioBooth(
    val id: Int,
    val name: String = "",
    val layer: LanneLioLayer = LanneLioLayer(),
    val externalId: String = "",
    val isSpecial: Boolean = false,
    val exhibitors: List<Int> = emptyList(),
)

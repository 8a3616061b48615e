/*
 * Serializable layer record whose name and description default to empty strings when missing from
 * input.
 */
package com.lannelio.fplan.jsInteraction.model

import kotlinx.serialization.Serializable

@Serializable
data class LanneLioLayer(
    val name: String = "",
    val description: String = "",
)

/*
 * Serializable click payload whose booth target decodes as null when the key is absent.
 */
package com.lannelio.fplan.jsInteraction.model

import kotlinx.serialization.Serializable

@Serializable
data class LanneLioBoothClickEvent(
    val target: LanneLioBooth? = null,
)

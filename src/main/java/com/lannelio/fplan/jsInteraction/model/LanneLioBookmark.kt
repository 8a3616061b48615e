/*
 * Serializable bookmark record whose id falls back to an empty string when externalId is null.
 */
package com.lannelio.fplan.jsInteraction.model

import kotlinx.serialization.Serializable

@Serializable
data class LanneLioBookmark(
    val name: String? = null,
    val externalId: String? = null,
    val bookmarked: Boolean = false
) {

    val id: String
        get() = externalId ?: ""
}

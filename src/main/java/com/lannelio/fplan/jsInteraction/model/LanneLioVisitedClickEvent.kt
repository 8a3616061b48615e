/*
 * Serializable click event carrying a name, optional external id and visited flag.
 */
package com.lannelio.fplan.jsInteraction.model

import kotlinx.serialization.Serializable

@Serializable
public data class LanneLioVisitedClickEvent(
    val name: String,
    val externalId: String = "",
    val visited: Boolean
) {
    /**
     * Getter-only property with no backing field, so serialization skips it; empty when externalId
     * defaults.
     */
    val id: String
        get() = externalId
}

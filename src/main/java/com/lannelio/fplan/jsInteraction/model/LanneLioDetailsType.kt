/*
 * Kinds of details, each serialized under its lowercase SerialName rather than the constant's own
 * name.
 */
package com.lannelio.fplan.jsInteraction.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LanneLioDetailsType {
    @SerialName("booth")
    BOOTH,

    @SerialName("category")
    CATEGORY,

    @SerialName("exhibitor")
    EXHIBITOR,

    @SerialName("route")
    ROUTE
}

/*
 * Serializable floor record that maps the JSON keys "active" and "disabled" onto isActive and
 * isDisabled.
 */
package com.lannelio.fplan.jsInteraction.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LanneLioFloor(
    val name: String,
    val shortName: String = "",
    val description: String = "",
    val index: Int,
    @SerialName("active")
    val isActive: Boolean = false,
    @SerialName("disabled")
    val isDisabled: Boolean = false,
) {
    /**
     * Computed from index with no backing field, so it is not serialized.
     */
    val id: Int get() = index
}

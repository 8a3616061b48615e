/*
 * Serializable visibility flags that all default to true, so any key left out of the input stays
 * true.
 */
package com.lannelio.fplan.jsInteraction.model

import kotlinx.serialization.Serializable

@Serializable
public data class LanneLioElementsVisibility(
    val controls: Boolean = true,
    val levels: Boolean = true,
    val header: Boolean = true,
    val overlay: Boolean = true
)

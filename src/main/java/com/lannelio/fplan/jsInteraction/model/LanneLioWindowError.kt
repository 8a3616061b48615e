/*
 * Serializable record holding an error's name, message, source line and column, and its stack
 * trace.
 */
package com.lannelio.fplan.jsInteraction.model

import kotlinx.serialization.Serializable

@Serializable
data class LanneLioWindowError(
    val name: String,
    val column: Int,
    val line: Int,
    val stack: String,
    val errorName: String,
    val errorMessage: String,
)

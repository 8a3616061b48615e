package com.lannelio.fplan.jsInteraction.model

import kotlinx.serialization.Serializable

/**
 * Represents a point with spatial coordinates in the FloorPlan environment.
 *
 * @param x The X-coordinate of the point.
 * @param y The Y-coordinate of the point.
 * @param layer (optional) The layer identifier.
 *
 * This class is serializable using kotlinx.serialization.
 */
@Serializable
data class LanneLioPoint(
    val x: Double,
    val y: Double,
    val layer: String? = null
)

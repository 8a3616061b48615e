package com.lannelio.fplan.jsInteraction.model

import com.lannelio.fplan.jsInteraction.serialization.LanneLioRouteWaypointSerializer
import kotlinx.serialization.Serializable

/**
 * Contains route information.
 * Contains list of navigation waypoints.
 *
 * @param waypoints List of waypoints for navigation.
 */
@Serializable
data class LanneLioRouteInfo(
    val waypoints: List<@Serializable(LanneLioRouteWaypointSerializer::class) LanneLioRouteWaypoint> = emptyList(),
)

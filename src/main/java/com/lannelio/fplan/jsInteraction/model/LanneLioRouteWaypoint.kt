/*
 * Models a route waypoint as either a booth identifier or a position, with the sealed parent
 * serialized by a custom serializer.
 */
package com.lannelio.fplan.jsInteraction.model

import com.lannelio.fplan.api.locationProvider.model.LanneLioPosition
import com.lannelio.fplan.jsInteraction.serialization.LanneLioRouteWaypointSerializer
import kotlinx.serialization.Serializable

/**
 * Only an alias, so any String is accepted as a booth identifier.
 */
internal typealias LanneLioBoothId = String

/**
 * Values typed as LanneLioRouteWaypoint go through LanneLioRouteWaypointSerializer, which must handle
 * both subclasses below.
 */
@Suppress("unused")
@Serializable(with = LanneLioRouteWaypointSerializer::class)
sealed class LanneLioRouteWaypoint {
    /**
     * The subclass keeps its own generated serializer, used when a value is typed as the subclass.
     */
    @Serializable
    data class Booth(val value: LanneLioBoothId) : LanneLioRouteWaypoint()

    @Serializable
    data class Position(val value: LanneLioPosition) : LanneLioRouteWaypoint()
}

package com.quadarix.mapbox.services.directions.data

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.quadarix.core.MPJsonParser
import com.quadarix.core.MPRoute

/**
 * A Mapbox Directions answer, asked for with GeoJSON geometries and steps: routes of legs of steps,
 * and the waypoints the legs run between.
 */
class RouteResponse {
    var code: String? = null
    var routes: List<Route>? = null
    var waypoints: List<Waypoint>? = null

    class Route {
        var legs: List<Leg>? = null
    }

    /** Distance in meters, duration in seconds. */
    class Leg {
        var distance = 0.0
        var duration = 0.0
        var steps: List<Step>? = null
    }

    /** The mode is how the step is travelled: "walking", "cycling", "driving", ... */
    class Step {
        var geometry: LineGeometry? = null
        var maneuver: Maneuver? = null
        var mode: String? = null
    }

    /** Positions as [longitude, latitude]. */
    class LineGeometry {
        var coordinates: List<List<Double>>? = null
    }

    class Maneuver {
        var location: List<Double>? = null
    }

    class Waypoint {
        var name: String? = null
    }

    /**
     * The first route as the SDK's route: each leg with its distance, duration, start and end
     * addresses (the waypoints' names) and locations, and its steps with their points on the
     * ground floor and their mode as the way they take. A step without geometry stands at its
     * maneuver. Null when there is no route.
     */
    fun toMPRoute(): MPRoute? {
        val route = routes?.firstOrNull() ?: return null
        val legs = JsonArray()
        route.legs.orEmpty().forEachIndexed { index, leg ->
            val steps = JsonArray()
            leg.steps.orEmpty().forEach { step ->
                val points = step.geometry?.coordinates.orEmpty().ifEmpty { listOfNotNull(step.maneuver?.location) }
                if (points.isEmpty()) return@forEach
                steps.add(JsonObject().apply {
                    add("start_location", coordinate(points.first()))
                    add("end_location", coordinate(points.last()))
                    add("geometry", JsonArray().apply { points.forEach { add(coordinate(it)) } })
                    addProperty("highway", step.mode)
                })
            }
            legs.add(JsonObject().apply {
                add("distance", JsonObject().apply { addProperty("value", leg.distance) })
                add("duration", JsonObject().apply { addProperty("value", leg.duration) })
                addProperty("start_address", waypoints?.getOrNull(index)?.name)
                addProperty("end_address", waypoints?.getOrNull(index + 1)?.name)
                steps.firstOrNull()?.let { add("start_location", it.asJsonObject.get("start_location")) }
                steps.lastOrNull()?.let { add("end_location", it.asJsonObject.get("end_location")) }
                add("steps", steps)
            })
        }
        return MPJsonParser.parse(JsonObject().apply { add("legs", legs) }.toString(), MPRoute::class.java)
    }

    private fun coordinate(position: List<Double>) = JsonObject().apply {
        addProperty("lat", position[1])
        addProperty("lng", position[0])
    }
}

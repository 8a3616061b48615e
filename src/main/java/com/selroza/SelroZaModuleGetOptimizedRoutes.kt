/*
 * Turns a JavaScript array of waypoints into LanneLioRouteWaypoint values, asks the presenter of
 * the view under viewTag for optimized routes and converts them back into JavaScript arrays. Each
 * route becomes a map whose waypoints array holds booth strings and coordinate maps in the same
 * shapes the input accepts. A missing presenter rejects with NOT_FOUND. A Failure or any exception
 * rejects with ROUTES_ERROR.
 */
package com.selroza

import com.lannelio.fplan.api.app.model.LanneLioResult
import com.lannelio.fplan.api.locationProvider.model.LanneLioPosition
import com.lannelio.fplan.jsInteraction.model.LanneLioRouteInfo
import com.lannelio.fplan.jsInteraction.model.LanneLioRouteWaypoint
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableType

internal suspend fun SelroZaModule.getOptimizedRoutesSuspend(
  viewTag: Int,
  promise: Promise,
  waypoints: ReadableArray
) {
  try {
    val view = LannelioMapViewProxy.getView(viewTag)
    val presenter = view?.presenter
    if (presenter == null) {
      promise.reject("NOT_FOUND", "Plan not found")
      return
    }

    val waypointList = mutableListOf<LanneLioRouteWaypoint>()
    
    // Parse waypoints
    for (i in 0 until waypoints.size()) {
      // Strings become booth waypoints and objects become position waypoints. Numbers, booleans,
      // nulls and nested arrays are skipped silently, so the list passed on may be shorter than
      // the input.
      when (waypoints.getType(i)) {
        ReadableType.String -> {
          val boothRef = waypoints.getString(i)
          if (boothRef != null) waypointList.add(LanneLioRouteWaypoint.Booth(boothRef))
        }
        ReadableType.Map -> {
          val originMap = waypoints.getMap(i)
          if (originMap != null) {
            // Each coordinate is optional and a missing key becomes null, e.g. {x: 3, y: 4} gives
            // a position with angle, lat and lng null. A present key whose value is not a number
            // makes getDouble throw, which ends in the outer catch.
            val position = LanneLioPosition(
              x = if (originMap.hasKey("x")) originMap.getDouble("x") else null,
              y = if (originMap.hasKey("y")) originMap.getDouble("y") else null,
              angle = if (originMap.hasKey("angle")) originMap.getDouble("angle") else null,
              lat = if (originMap.hasKey("lat")) originMap.getDouble("lat") else null,
              lng = if (originMap.hasKey("lng")) originMap.getDouble("lng") else null
            )
            waypointList.add(LanneLioRouteWaypoint.Position(position))
          }
        }
        else -> {}
      }
    }

    // An empty waypoint list is still sent to the presenter, and its result alone decides the
    // outcome.
    when (val result = presenter.getOptimizedRoutes(waypointList)) {
      is LanneLioResult.Success<*> -> {
        @Suppress("UNCHECKED_CAST")
        val routes = result.value as Iterable<LanneLioRouteInfo>
        val routesArray = Arguments.createArray()
        routes.forEach { route ->
          val routeMap = Arguments.createMap()
          val waypointsArray = Arguments.createArray()
          route.waypoints.forEach { waypoint ->
            when (waypoint) {
              is LanneLioRouteWaypoint.Position -> {
                val wMap = Arguments.createMap()
                // Null coordinates are left out rather than written as null, so JavaScript sees
                // absent keys, matching how input keys were read.
                waypoint.value.x?.let { wMap.putDouble("x", it) }
                waypoint.value.y?.let { wMap.putDouble("y", it) }
                waypoint.value.angle?.let { wMap.putDouble("angle", it) }
                waypoint.value.lat?.let { wMap.putDouble("lat", it) }
                waypoint.value.lng?.let { wMap.putDouble("lng", it) }
                waypointsArray.pushMap(wMap)
              }
              is LanneLioRouteWaypoint.Booth -> waypointsArray.pushString(waypoint.value)
            }
          }
          routeMap.putArray("waypoints", waypointsArray)
          routesArray.pushMap(routeMap)
        }
        promise.resolve(routesArray)
      }
      is LanneLioResult.Failure -> promise.reject("ROUTES_ERROR", result.error.toMessage())
    }
  } catch (e: Exception) {
    promise.reject("ROUTES_ERROR", e.message, e)
  }
}

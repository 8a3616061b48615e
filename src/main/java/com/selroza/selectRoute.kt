/*
 * Builds an ordered waypoint list from a JS array and hands it to the tagged view's presenter as a
 * route. Map entries become coordinate positions, string entries become booth waypoints, and
 * entries of any other type are dropped, so the list can be shorter than the input. A missing
 * presenter and any failure are only logged.
 */
package com.selroza

import com.lannelio.fplan.api.locationProvider.model.LanneLioPosition
import com.lannelio.fplan.jsInteraction.model.LanneLioRouteWaypoint
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableType

fun selectRouteSuspend(viewTag: Int, waypoints: ReadableArray) {
  try {
    val view = LannelioMapViewProxy.getView(viewTag)
    val presenter = view?.presenter

    if (presenter == null) {
      Logger.e("View or presenter not found for selectRoute, tag: $viewTag", null)
      return
    }

    val list = ArrayList<LanneLioRouteWaypoint>()
    for (i in 0 until waypoints.size()) {
      when (waypoints.getType(i)) {
        ReadableType.Map -> {
          val m = waypoints.getMap(i)
          // A null map at this index adds nothing; absent coordinate keys stay null.
          m?.let {
            // floor is left at its default for route waypoints
            val position = LanneLioPosition(
              x = if (it.hasKey("x")) it.getDouble("x") else null,
              y = if (it.hasKey("y")) it.getDouble("y") else null,
              angle = if (it.hasKey("angle")) it.getDouble("angle") else null,
              lat = if (it.hasKey("lat")) it.getDouble("lat") else null,
              lng = if (it.hasKey("lng")) it.getDouble("lng") else null
            )
            list += LanneLioRouteWaypoint.Position(position)
          }
        }
        ReadableType.String -> {
          val s = waypoints.getString(i)
          // A null string is skipped as well, and the remaining waypoints keep their input order.
          s?.let { list += LanneLioRouteWaypoint.Booth(it) }
        }
        else -> {}
      }
    }

    // An empty list is still passed on, for example when the input array is empty or holds only
    // skipped entries.
    presenter.selectRoute(list)
  } catch (e: Exception) {
    Logger.e("Failed to select route", e)
  }
}

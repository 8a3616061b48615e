/*
 * Converts an optional JS position map into a LanneLioPosition and passes it, with the focus flag,
 * to the tagged view's presenter. A missing view or presenter and any exception are only logged,
 * so the caller gets no signal either way.
 */
package com.selroza

import com.lannelio.fplan.api.locationProvider.model.LanneLioFloorType
import com.lannelio.fplan.api.locationProvider.model.LanneLioPosition
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType

fun selectCurrentPositionSuspend(viewTag: Int, position: ReadableMap?, focus: Boolean) {
  try {
    val view = LannelioMapViewProxy.getView(viewTag)
    val presenter = view?.presenter

    if (presenter == null) {
      Logger.e("View or presenter not found for selectCurrentPosition, tag: $viewTag", null)
      return
    }

    val expoPosition = position?.let {
      // A numeric z becomes a floor index and a string z a floor name; a missing key, a null value
      // or any other type gives no floor.
      val z: LanneLioFloorType? = if (it.hasKey("z") && !it.isNull("z")) {
        when (it.getType("z")) {
          ReadableType.Number -> LanneLioFloorType.Index(it.getInt("z"))
          ReadableType.String -> LanneLioFloorType.Name(it.getString("z") ?: "")
          else -> null
        }
      } else null

      // Each coordinate key absent from the map stays null, and a null position map sends null on.
      LanneLioPosition(
        x = if (it.hasKey("x")) it.getDouble("x") else null,
        y = if (it.hasKey("y")) it.getDouble("y") else null,
        z = z,
        angle = if (it.hasKey("angle")) it.getDouble("angle") else null,
        lat = if (it.hasKey("lat")) it.getDouble("lat") else null,
        lng = if (it.hasKey("lng")) it.getDouble("lng") else null
      )
    }

    presenter.selectCurrentPosition(expoPosition, focus)
  } catch (e: Exception) {
    Logger.e("Failed to select current position", e)
  }
}

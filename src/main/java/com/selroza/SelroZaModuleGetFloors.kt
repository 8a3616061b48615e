/*
 * Finds the map view under viewTag, asks its presenter for the plan's floors and converts each
 * floor into a map. The resolved array keeps the order of the presenter's result. A missing
 * presenter rejects with NOT_FOUND. A Failure or any exception rejects with FLOORS_ERROR.
 */
package com.selroza

import com.lannelio.fplan.api.app.model.LanneLioResult
import com.lannelio.fplan.jsInteraction.model.LanneLioFloor
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

internal suspend fun SelroZaModule.getFloorsSuspend(viewTag: Int, promise: Promise) {
  try {
    val view = LannelioMapViewProxy.getView(viewTag)
    val presenter = view?.presenter
    if (presenter == null) {
      promise.reject("NOT_FOUND", "Plan not found")
      return
    }

    when (val result = presenter.getFloors()) {
      is LanneLioResult.Success<*> -> {
        val floorsArray = Arguments.createArray()
        // Generics are erased, so this cast checks only that the value is an Iterable. A wrong
        // element type fails later, when a floor is read in forEach, which is still inside the
        // try.
        @Suppress("UNCHECKED_CAST")
        val floors = result.value as Iterable<LanneLioFloor>

        // An empty floor list resolves with an empty array rather than rejecting.
        floors.forEach { floor ->
          val floorMap = Arguments.createMap()
          floorMap.putString("name", floor.name)
          floorMap.putString("shortName", floor.shortName)
          floorMap.putString("description", floor.description)
          floorMap.putInt("index", floor.index)
          floorMap.putBoolean("active", floor.isActive)
          floorMap.putBoolean("disabled", floor.isDisabled)
          floorsArray.pushMap(floorMap)
        }
        promise.resolve(floorsArray)
      }
      is LanneLioResult.Failure -> {
        promise.reject("FLOORS_ERROR", result.error.toMessage())
      }
    }
  } catch (e: Exception) {
    promise.reject("FLOORS_ERROR", e.message, e)
  }
}

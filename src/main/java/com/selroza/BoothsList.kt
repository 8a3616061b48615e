/*
 * Looks up the map view registered under a tag, asks its presenter for the booth list, and settles
 * a React Native promise with it. The first try covers the lookup and the presenter call; the
 * second turns each booth into a bridge map with its layer and exhibitor ids. Every error path
 * rejects and then stops, so conversion never runs after a rejection.
 */
package com.selroza

import com.lannelio.fplan.api.app.model.LanneLioResult
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

suspend fun boothsListSuspend(viewTag: Int, promise: Promise) {
  val result = try {
    val view = LannelioMapViewProxy.getView(viewTag)
    val presenter = view?.presenter
    // A missing view and a view without a presenter both reject with NOT_FOUND.
    if (presenter == null) {
      promise.reject("NOT_FOUND", "Plan not found")
      return
    }
    presenter.boothsList()
  } catch (e: Exception) {
    promise.reject("BOOTHS_ERROR", e.message, e)
    return
  }

  try {
    when (result) {
      is LanneLioResult.Success -> {
        val arr = Arguments.createArray()
        result.value.forEach { booth ->
          val bMap = Arguments.createMap().apply {
            putInt("id", booth.id)
            putString("name", booth.name)
            putString("externalId", booth.externalId)
            putBoolean("isSpecial", booth.isSpecial)
            val layer = Arguments.createMap().apply {
              putString("name", booth.layer.name)
              putString("description", booth.layer.description)
            }
            putMap("layer", layer)
            val arrExh = Arguments.createArray().apply {
              // Each entry is converted with toInt because the array is filled through pushInt.
              booth.exhibitors.forEach { pushInt(it.toInt()) }
            }
            putArray("exhibitors", arrExh)
          }
          arr.pushMap(bMap)
        }
        promise.resolve(arr)
      }

      is LanneLioResult.Failure -> promise.reject(
        "BOOTHS_ERROR",
        result.error.toMessage()
      )
    }
  } catch (e: Exception) {
    promise.reject("BOOTHS_ERROR", e.message, e)
  }
}

/*
 * Returns the exhibitors of the map view with the given tag to JavaScript as an array of maps,
 * each with id, name, external id and booth ids. Lookup and presenter errors are caught before any
 * conversion starts, and each of those catches returns after rejecting.
 */
package com.selroza

import com.lannelio.fplan.api.app.model.LanneLioResult
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

suspend fun exhibitorsListSuspend(viewTag: Int, promise: Promise) {
  val result = try {
    val view = LannelioMapViewProxy.getView(viewTag)
    val presenter = view?.presenter
    // Both a missing view and a missing presenter end in NOT_FOUND.
    if (presenter == null) {
      promise.reject("NOT_FOUND", "Plan not found")
      return
    }
    presenter.exhibitorsList()
  } catch (e: Exception) {
    promise.reject("EXHIBITORS_ERROR", e.message, e)
    return
  }

  try {
    when (result) {
      is LanneLioResult.Success -> {
        val arr = Arguments.createArray()
        result.value.forEach { exhibitor ->
          val eMap = Arguments.createMap().apply {
            putInt("id", exhibitor.id)
            putString("name", exhibitor.name)
            putString("externalId", exhibitor.externalId)
            val arrBooths = Arguments.createArray().apply {
              // Booth entries are converted with toInt to suit pushInt.
              exhibitor.booths.forEach { pushInt(it.toInt()) }
            }
            putArray("booths", arrBooths)
          }
          arr.pushMap(eMap)
        }
        promise.resolve(arr)
      }

      is LanneLioResult.Failure -> promise.reject(
        "EXHIBITORS_ERROR",
        result.error.toMessage()
      )
    }
  } catch (e: Exception) {
    promise.reject("EXHIBITORS_ERROR", e.message, e)
  }
}

/*
 * Fetches the category list from the presenter of the map view with the given tag and resolves the
 * promise with an array of maps holding id, name and exhibitor ids. Errors thrown during lookup or
 * conversion reject with CATEGORIES_ERROR, and a Failure result rejects with its error message.
 */
package com.selroza

import com.lannelio.fplan.api.app.model.LanneLioResult
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

suspend fun categoriesListSuspend(viewTag: Int, promise: Promise) {
  val result = try {
    val view = LannelioMapViewProxy.getView(viewTag)
    val presenter = view?.presenter
    // The return leaves the function, so the conversion below is skipped.
    if (presenter == null) {
      promise.reject("NOT_FOUND", "Plan not found")
      return
    }
    presenter.categoriesList()
  } catch (e: Exception) {
    promise.reject("CATEGORIES_ERROR", e.message, e)
    return
  }

  try {
    when (result) {
      is LanneLioResult.Success -> {
        val arr = Arguments.createArray()
        result.value.forEach { category ->
          val cMap = Arguments.createMap().apply {
            putInt("id", category.id)
            putString("name", category.name)
            val arrExh = Arguments.createArray().apply {
              category.exhibitors.forEach { pushInt(it.toInt()) }
            }
            putArray("exhibitors", arrExh)
          }
          arr.pushMap(cMap)
        }
        promise.resolve(arr)
      }

      is LanneLioResult.Failure -> promise.reject(
        "CATEGORIES_ERROR",
        result.error.toMessage()
      )
    }
  } catch (e: Exception) {
    promise.reject("CATEGORIES_ERROR", e.message, e)
  }
}

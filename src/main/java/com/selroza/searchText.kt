/*
 * Looks up the map view registered under a tag, runs a text search through its presenter and
 * settles the React Native promise with either an array of scored matches or a rejection.
 */
package com.selroza

import com.lannelio.fplan.api.app.model.LanneLioResult
import com.lannelio.fplan.jsInteraction.model.LanneLioSearchModel
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

suspend fun searchTextSuspend(viewTag: Int, promise: Promise, text: String) {
  try {
    val presenter = LannelioMapViewProxy.getView(viewTag)?.presenter
    // A missing view and a view without a presenter both end here with the same rejection.
    if (presenter == null) {
      promise.reject("NOT_FOUND", "Plan not found")
      return
    }

    when (val result: LanneLioResult<List<LanneLioSearchModel>> = presenter.search(text)) {
      is LanneLioResult.Success -> {
        // Each match becomes an object holding score and a nested item with id and name;
        // externalId is left out rather than set to null when the match has none.
        val arr = Arguments.createArray()
        for (m in result.value) {
          val obj = Arguments.createMap()
          obj.putDouble("score", m.score)
          val item = Arguments.createMap()
          item.putString("id", m.id)
          item.putString("name", m.name)
          m.externalId?.let { item.putString("externalId", it) }
          obj.putMap("item", item)
          arr.pushMap(obj)
        }
        promise.resolve(arr)
      }

      is LanneLioResult.Failure -> {
        promise.reject("SEARCH_ERROR", result.error.toMessage())
      }
    }
  } catch (e: Exception) {
    // Exceptions from the lookup, the search or building the array reject with the same code as a
    // failed result, keeping the cause.
    promise.reject("SEARCH_ERROR", e.message, e)
  }
}

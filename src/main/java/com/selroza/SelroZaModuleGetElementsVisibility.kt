/*
 * Finds the map view registered under viewTag and asks its presenter which plan UI elements are
 * visible. It resolves with a map of four booleans: controls, levels, header and overlay. A
 * missing view or presenter rejects with NOT_FOUND. A Failure result or any thrown exception
 * rejects with VISIBILITY_ERROR.
 */
package com.selroza

import com.lannelio.fplan.api.app.model.LanneLioResult
import com.lannelio.fplan.jsInteraction.model.LanneLioElementsVisibility
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

internal suspend fun SelroZaModule.getElementsVisibilitySuspend(viewTag: Int, promise: Promise) {
  try {
    val view = LannelioMapViewProxy.getView(viewTag)
    val presenter = view?.presenter
    
    // A null view and a view without a presenter end up here alike, so the caller cannot tell them
    // apart; the return ensures the promise is settled only once.
    if (presenter == null) {
      promise.reject("NOT_FOUND", "Plan not found")
      return
    }

    when (val result = presenter.getElementsVisibility()) {
      is LanneLioResult.Success<*> -> {
        // Assumes the success value is LanneLioElementsVisibility. Any other type throws
        // ClassCastException, which the outer catch turns into VISIBILITY_ERROR.
        val visibility = result.value as LanneLioElementsVisibility
        val visibilityMap = Arguments.createMap().apply {
          putBoolean("controls", visibility.controls)
          putBoolean("levels", visibility.levels)
          putBoolean("header", visibility.header)
          putBoolean("overlay", visibility.overlay)
        }
        promise.resolve(visibilityMap)
      }
      is LanneLioResult.Failure -> {
        // Only the text from toMessage reaches JavaScript here, with no throwable attached.
        promise.reject("VISIBILITY_ERROR", result.error.toMessage())
      }
    }
  } catch (e: Exception) {
    promise.reject("VISIBILITY_ERROR", e.message, e)
  }
}

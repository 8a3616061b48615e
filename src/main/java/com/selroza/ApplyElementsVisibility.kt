/*
 * Merges a partial visibility map from JavaScript with the current visibility of a view's elements
 * and applies the result through the view's presenter. The view is looked up by tag and its
 * current state is read first so that unlisted keys survive. Any failure is only logged.
 */
package com.selroza

import com.lannelio.fplan.jsInteraction.model.LanneLioElementsVisibility
import com.facebook.react.bridge.ReadableMap

internal suspend fun setElementsVisibilitySuspend(viewTag: Int, elementsVisibility: ReadableMap) {
    try {
        val view = LannelioMapViewProxy.getView(viewTag)
        val presenter = view?.presenter

        // getOrNull turns a failed read into null, which takes the same logging early return as a
        // missing view or presenter.
        val currentElementsVisibility = presenter?.getElementsVisibility()?.getOrNull()
        if (view == null || presenter == null || currentElementsVisibility == null) {
            Logger.e("View, presenter or current visibility not found for setElementsVisibility, tag: $viewTag", null)
            return
        }

        // Keys missing from the map keep their current visibility
        val updatedVisibility = LanneLioElementsVisibility(
            controls = if (elementsVisibility.hasKey("controls")) {
                // For example, {"levels": false} hides levels and leaves controls, header and
                // overlay at their current values.
                elementsVisibility.getBoolean("controls")
            } else {
                currentElementsVisibility.controls
            },
            levels = if (elementsVisibility.hasKey("levels")) {
                elementsVisibility.getBoolean("levels")
            } else {
                currentElementsVisibility.levels
            },
            header = if (elementsVisibility.hasKey("header")) {
                elementsVisibility.getBoolean("header")
            } else {
                currentElementsVisibility.header
            },
            overlay = if (elementsVisibility.hasKey("overlay")) {
                elementsVisibility.getBoolean("overlay")
            } else {
                currentElementsVisibility.overlay
            }
        )

        presenter.setElementsVisibility(updatedVisibility)
    } catch (e: Exception) {
        // Exceptions from the lookup, the merge or the presenter call end here, so the caller
        // never sees a failure.
        Logger.e("Failed to set elements visibility", e)
    }
}

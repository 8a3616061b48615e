/*
 * Syncs the style's 3D models with the view makers once the map provider supplies the style. Stale
 * ids are removed from both the style and renderer.model3DIds, then each maker's model is added
 * unless its id is already in that set.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.Style
import com.quadarix.core.MPViewMaker

internal fun launchUpdateStyleModels(
    renderer: MapRenderer,
    staleModels3DIds: MutableSet<String>,
    models3DFeatureMarkers: List<MPViewMaker?>?
) {
    renderer.mapProvider.getStyle { style: Style ->
        updateStyleModels(
            renderer = renderer,
            style = style,
            staleModels3DIds = staleModels3DIds,
            models3DFeatureMarkers = models3DFeatureMarkers
        )
    }
}

// Removes stale 3D models from the style and adds models not yet added.
private fun updateStyleModels(
    renderer: MapRenderer,
    style: Style,
    staleModels3DIds: MutableSet<String>,
    models3DFeatureMarkers: List<MPViewMaker?>?
) {
    // Removal runs first, so an id that is both stale and listed is re-added in this same pass.
    staleModels3DIds.forEach { modelId: String ->
        style.removeStyleModel(modelId)
        renderer.model3DIds.remove(modelId)
    }

    models3DFeatureMarkers?.forEach { maker: MPViewMaker? ->
        val modelId = maker?.model3DId
        if (modelId != null && !renderer.model3DIds.contains(modelId)) {
            // The id is recorded even when no URI follows, which blocks later adds of that id.
            renderer.model3DIds.add(modelId)
            maker?.model3DUri?.let { modelUri ->
                style.addStyleModel(
                    modelId = modelId,
                    modelUri = modelUri
                )
            }
        }
    }
}

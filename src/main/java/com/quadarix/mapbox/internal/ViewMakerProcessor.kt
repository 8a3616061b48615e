package com.quadarix.mapbox.internal

import com.quadarix.core.MPViewMaker

/**
 * Holds no state of its own; each call is passed unchanged to the renderer's createMarkerFeature.
 */
internal class ViewMakerProcessor(private val renderer: MapRenderer) {
    /**
     * Process the [viewMaker] with the renderer.
     *
     * @param viewMaker The view maker to process.
     * @return The renderer's result for [viewMaker].
     */
    fun process(viewMaker: MPViewMaker) = renderer.createMarkerFeature(viewMaker)
}

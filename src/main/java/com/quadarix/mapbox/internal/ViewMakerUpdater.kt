package com.quadarix.mapbox.internal

import com.quadarix.core.MPViewMaker

/**
 * The update call only returns the renderer's area view-model hash for the maker.
 */
internal class ViewMakerUpdater(private val renderer: MapRenderer, private val maker: MPViewMaker) {
    fun update() = renderer.calculateAreaViewModelHash(maker)
}

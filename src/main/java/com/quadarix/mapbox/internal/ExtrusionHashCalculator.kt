/*
 * Asks the renderer for the extrusion view-model hash of the given view maker.
 */
package com.quadarix.mapbox.internal

import com.quadarix.core.MPViewMaker

internal class ExtrusionHashCalculator(private val renderer: MapRenderer, private val maker: MPViewMaker) {
    fun calculate() = renderer.calculateExtrusionViewModelHash(maker)
}

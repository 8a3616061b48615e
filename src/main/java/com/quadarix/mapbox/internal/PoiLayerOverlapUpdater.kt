/*
 * Re-applies the configured collision handling to the POI and graphic-label symbol layers, then
 * shows or removes the selected info window based on a shared mutable flag.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.layers.generated.SymbolLayer
import com.mapbox.maps.extension.style.layers.getLayer
import com.quadarix.core.MPMapRendererConfig
import kotlin.jvm.internal.Ref

internal class PoiLayerOverlapUpdater(private val renderer: MapRenderer, private val showSelected: Ref.BooleanRef, private val config: MPMapRendererConfig) {
    fun update() {
        val mapProvider = renderer.mapProvider

        mapProvider.getStyle { style ->
            applyCollisionOverlap(renderer, config, style)
        }

        // The info-window step sits outside the style callback and reads the flag when update
        // runs.
        if (showSelected.element) {
            renderer.showSelectedInfoWindow()
        } else {
            mapProvider.removeInfoWindow()
        }
    }

    companion object {

        private fun applyCollisionOverlap(renderer: MapRenderer, config: MPMapRendererConfig, style: Style) {
            // Each layer is looked up by id and skipped if absent, and a layer that is not a
            // SymbolLayer would throw ClassCastException at the cast.
            val poiLayer = style.getLayer("poiLayer")
            poiLayer?.let {
                renderer.applyOverlap(it as SymbolLayer, config.collisionHandling)
            }
            val graphicLabelLayer =
                style.getLayer("graphicLabelLayer")
            graphicLabelLayer?.let {
                renderer.applyOverlap(it as SymbolLayer, config.collisionHandling)
            }
        }
    }
}

package com.quadarix.mapbox.internal

import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.layers.generated.FillExtrusionLayer
import com.mapbox.maps.extension.style.layers.getLayer
import com.quadarix.core.MPMapRendererConfig

/**
 * Extrusion opacity style update.
 *
 * @param renderer Reference to [MapRenderer].
 * @param config The renderer config.
 */
internal class ExtrusionOpacityStyleUpdate(private val renderer: MapRenderer, private val config: MPMapRendererConfig) {
    /**
     * Commit extrusion opacity style update
     */
    fun updateExtrusionOpacity() {
        // The layers are looked up on every call, so only layers already present in the style are
        // updated.
        renderer.mapProvider.getStyle { style ->
            applyExtrusionOpacity(config, style)
        }
    }

    /**
     * Static functions
     */
    companion object {
        /**
         * Applies the wall and extrusion opacity of the config to the wall and extrusion layers.
         *
         * @param config The map renderer config to use.
         * @param style The style to modify.
         */
        private fun applyExtrusionOpacity(config: MPMapRendererConfig, style: Style) {
            // getLayer returns null for an absent layer, which is then skipped; a layer with this
            // id of another type throws on the cast.
            style.getLayer("wallLayer")?.let {
                (it as FillExtrusionLayer)
                    .fillExtrusionOpacity(config.wallOpacity.toDouble())
            }
            // fill-extrusion-opacity is a single value for the whole layer, on a 0 to 1 scale.
            style.getLayer("extrusionLayer")?.let {
                (it as FillExtrusionLayer)
                    .fillExtrusionOpacity(config.extrusionOpacity.toDouble())
            }
        }
    }
}

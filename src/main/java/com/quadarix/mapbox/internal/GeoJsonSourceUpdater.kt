/*
 * Applies a batch of feature removals and additions to the style's "MIGeoJsonSource" GeoJSON
 * source, doing the work inside the renderer's style callback.
 */
package com.quadarix.mapbox.internal

import com.mapbox.geojson.Feature
import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.sources.addGeoJSONSourceFeatures
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import com.mapbox.maps.extension.style.sources.removeGeoJSONSourceFeatures

internal class GeoJsonSourceUpdater(
    private val renderer: MapRenderer,
    private val removeFeatures: List<String>?,
    private val addFeatures: List<Feature>
) {
    fun update() {
        // Changes are applied only inside the callback passed to getStyle, using the style it
        // receives.
        renderer.mapProvider.getStyle { style ->
            applyGeoJsonFeatures(removeFeatures, addFeatures, style)
        }
    }

    companion object {
        private fun applyGeoJsonFeatures(
            removeFeatures: List<String>?,
            addFeatures: List<Feature>,
            style: Style
        ) {
            // If no source has this id, the method does nothing and reports nothing.
            val geoSource: GeoJsonSource? =
                style.getSourceAs("MIGeoJsonSource")
            geoSource?.let {
                // Null and empty removal lists both skip the removal call, and removal always
                // comes before addition.
                if (removeFeatures != null && removeFeatures.isNotEmpty()) {
                    it.removeGeoJSONSourceFeatures(removeFeatures)
                }
                // An empty add list skips the call.
                if (addFeatures.isNotEmpty()) {
                    it.addGeoJSONSourceFeatures(addFeatures)
                }
            }
        }
    }
}

/*
 * Pushes a feature collection into the current map style's GeoJSON source with the given id.
 * update asks the renderer's map provider for the style through a callback, and when the style
 * arrives, addOrUpdateGeoJsonSource creates the source if the style lacks it or replaces its
 * features in place otherwise.
 */
package com.quadarix.mapbox.internal

import com.mapbox.geojson.FeatureCollection
import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource
import com.mapbox.maps.extension.style.sources.getSourceAs

internal object GeoJsonSourceUpdater2 {

    internal fun update(
        renderer: MapRenderer,
        sourceId: String,
        collection: FeatureCollection
    ) {

        // The work runs inside the style callback, so the source may change only after update has
        // returned.
        renderer.mapProvider.getStyle {
            addOrUpdateGeoJsonSource(
                sourceId = sourceId,
                collection = collection,
                style = it
            )
        }
    }

    // Adds a new GeoJSON source when none exists, otherwise replaces its features.
    private fun addOrUpdateGeoJsonSource(
        sourceId: String,
        collection: FeatureCollection,
        style: Style
    ) {
        when (val geoJsonSource = style.getSourceAs<GeoJsonSource>(sourceId)) {
            null -> {
                // Creating the source on first use means callers need not register it beforehand.
                style.addSource(
                    geoJsonSource(sourceId) {
                        featureCollection(collection)
                    }
                )
            }
            else -> {
                style.getSourceAs<GeoJsonSource>(sourceId)?.featureCollection(collection)
            }
        }
    }

}

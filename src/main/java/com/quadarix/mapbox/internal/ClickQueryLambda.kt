/*
 * Turns a map click into up to four location ids, one for each layer group: POI and graphic
 * labels, 2D area fills, 3D models, and extrusions with walls. invoke starts four rendered-feature
 * queries at the clicked pixel. Each query's callback scans its own results and writes into its
 * own shared Ref. All callbacks share one CountDownLatch, so a caller awaiting it can read the
 * Refs afterwards. Which listener then fires is decided outside this code, from whichever Refs are
 * non-null.
 */
package com.quadarix.mapbox.internal

import com.mapbox.bindgen.Expected
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.QueriedRenderedFeature
import com.mapbox.maps.RenderedQueryGeometry
import com.mapbox.maps.RenderedQueryOptions
import com.quadarix.mapbox.attributes.GeneralAttributes
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

/**
 * Queries the rendered features under the clicked point on the POI, 2D model, 3D model and
 * extrusion/wall layers and stores the location id of the first clickable hit per query.
 *
 * Every query counts the latch down once when done; a hit counts it down three more times,
 * so the waiting caller does not have to wait for the remaining queries.
 */
internal class ClickQueryLambda(
    private val map: MapboxMap,
    private val point: Point,
    private val provider: MapProvider,
    private val selectedFeatureRef: Ref.ObjectRef<Feature?>,
    private val locationIdRef: Ref.ObjectRef<String?>,
    private val latch: CountDownLatch,
    private val areaLocationIdRef: Ref.ObjectRef<String?>,
    private val model3DLocationIdRef: Ref.ObjectRef<String?>,
    private val clickableLocationIdRef: Ref.ObjectRef<String?>,
) {

    /**
     * Starts all four queries one after another without waiting for any of them, and returns
     * whatever the last queryRenderedFeatures call returns. The results come back only through the
     * callbacks, which fill the Refs and count down the latch.
     */
    fun invoke(): Any? {
        // Query 1: POI layers
        map.queryRenderedFeatures(
            RenderedQueryGeometry(map.pixelForCoordinate(point)),
            RenderedQueryOptions(
                listOf("poiLayer", "graphicLabelLayer", "graphicLabelNoCollisionLayer",
                    "routeMarkerLayer", "poiNoCollisionLayer"),
                null
            ),
        ) { expected ->
            handleSelectableFeature(provider, selectedFeatureRef, locationIdRef, latch, expected)
        }

        // Query 2: 2D model layers
        map.queryRenderedFeatures(
            RenderedQueryGeometry(map.pixelForCoordinate(point)),
            RenderedQueryOptions(listOf("areaFillLayer"), null),
        ) { expected ->
            handleModel2DClick(provider, areaLocationIdRef, latch, expected)
        }

        // Query 3: 3D model layer
        map.queryRenderedFeatures(
            RenderedQueryGeometry(map.pixelForCoordinate(point)),
            RenderedQueryOptions(listOf("model3DLayer"), null),
        ) { expected ->
            handleModel3DClick(provider, model3DLocationIdRef, latch, expected)
        }

        // Query 4: extrusion + wall layers
        return map.queryRenderedFeatures(
            RenderedQueryGeometry(map.pixelForCoordinate(point)),
            RenderedQueryOptions(listOf("extrusionLayer", "wallLayer"), null),
        ) { expected ->
            handleClickableFeature(provider, clickableLocationIdRef, latch, expected)
        }
    }

    /**
     * Scans POI hits in the order the query returns them, stopping at the first feature that is
     * both selectable and clickable.
     */
    private fun handleSelectableFeature(
        provider: MapProvider,
        featureRef: Ref.ObjectRef<Feature?>,
        locationIdRef: Ref.ObjectRef<String?>,
        latch: CountDownLatch,
        expected: Expected<String, List<QueriedRenderedFeature>>,
    ) {
        // An empty or missing result still counts down once, so a waiter is never held up by a
        // query that found nothing.
        if (expected.value.isNullOrEmpty()) {
            latch.countDown()
            return
        }
        // Without a current feature collection on the renderer, no hit is recorded and only the
        // single count below is removed.
        if (provider.mapRenderer?.mCurrentFeatureCollection != null) {
            val features = expected.value ?: return
            for (rf in features) {
                val feature = rf?.queriedFeature?.feature
                // featureRef is written for every feature examined, so after a full scan with no
                // match it holds the last feature in the list.
                featureRef.element = feature
                // Both properties must be exactly true; a missing or false property skips the
                // feature.
                if (feature?.getBooleanProperty(GeneralAttributes.SELECTABLE.attribute) == true &&
                    featureRef.element?.getBooleanProperty("clickable") == true
                ) {
                    // A hit removes three counts here and one more after the loop, four in total,
                    // while a miss removes only one.
                    locationIdRef.element = featureRef.element?.getStringProperty(GeneralAttributes.LOCATIONID.attribute)
                    latch.countDown()
                    latch.countDown()
                    latch.countDown()
                    break
                }
            }
        }
        // Reached after both a hit and a miss, so every query that gets this far removes at least
        // one count.
        latch.countDown()
    }

    /**
     * Accepts the first selectable feature whose model2DClickable is true and that also carries an
     * is2DModel property.
     */
    private fun handleModel2DClick(
        provider: MapProvider,
        locationIdRef: Ref.ObjectRef<String?>,
        latch: CountDownLatch,
        expected: Expected<String, List<QueriedRenderedFeature>>,
    ) {
        if (expected.value.isNullOrEmpty()) {
            latch.countDown()
            return
        }
        if (provider.mapRenderer?.mCurrentFeatureCollection != null) {
            val features = expected.value ?: return
            for (rf in features) {
                // Features missing their queried feature are skipped instead of stopping the scan.
                if (rf?.queriedFeature?.feature == null) continue
                val f = rf.queriedFeature.feature
                if (f.getBooleanProperty(GeneralAttributes.SELECTABLE.attribute) != true) continue
                // The property's presence is checked first, so its boolean value is read only when
                // the property exists.
                if (!f.hasProperty("model2DClickable")) continue
                val clickable: Boolean = f.getBooleanProperty("model2DClickable")
                // Only the presence of is2DModel is checked here, not its value.
                if (!clickable || !f.hasProperty("is2DModel")) continue
                locationIdRef.element = f.getStringProperty(GeneralAttributes.LOCATIONID.attribute)
                latch.countDown()
                latch.countDown()
                latch.countDown()
                break
            }
        }
        latch.countDown()
    }

    /**
     * Same flow as the 2D handler, but a feature matches only when selectable and model3DClickable
     * are both exactly true.
     */
    private fun handleModel3DClick(
        provider: MapProvider,
        locationIdRef: Ref.ObjectRef<String?>,
        latch: CountDownLatch,
        expected: Expected<String, List<QueriedRenderedFeature>>,
    ) {
        if (expected.value.isNullOrEmpty()) {
            latch.countDown()
            return
        }
        if (provider.mapRenderer?.mCurrentFeatureCollection != null) {
            val features = expected.value ?: return
            for (rf in features) {
                if (rf?.queriedFeature?.feature == null) continue
                val f = rf.queriedFeature.feature
                // A single hit stores its location id and ends the loop, so later features in the
                // result are ignored.
                if (f.getBooleanProperty(GeneralAttributes.SELECTABLE.attribute) == true &&
                    f.getBooleanProperty("model3DClickable") == true
                ) {
                    locationIdRef.element = f.getStringProperty(GeneralAttributes.LOCATIONID.attribute)
                    latch.countDown()
                    latch.countDown()
                    latch.countDown()
                    break
                }
            }
        }
        latch.countDown()
    }

    /**
     * Handles extrusion and wall hits with the same matching rules as POIs, but without recording
     * the feature itself.
     */
    private fun handleClickableFeature(
        provider: MapProvider,
        locationIdRef: Ref.ObjectRef<String?>,
        latch: CountDownLatch,
        expected: Expected<String, List<QueriedRenderedFeature>>,
    ) {
        if (expected.value.isNullOrEmpty()) {
            latch.countDown()
            return
        }
        if (provider.mapRenderer?.mCurrentFeatureCollection != null) {
            val features = expected.value ?: return
            for (rf in features) {
                if (rf?.queriedFeature?.feature == null) continue
                val f = rf.queriedFeature.feature
                // Uses the same selectable and clickable test as the POI query, applied here to
                // the extrusion and wall layers.
                if (f.getBooleanProperty(GeneralAttributes.SELECTABLE.attribute) == true &&
                    f.getBooleanProperty("clickable") == true
                ) {
                    locationIdRef.element = f.getStringProperty(GeneralAttributes.LOCATIONID.attribute)
                    latch.countDown()
                    latch.countDown()
                    latch.countDown()
                    break
                }
            }
        }
        // Like the other handlers, this final count runs once whether or not a hit was found.
        latch.countDown()
    }
}

package com.quadarix.mapbox.internal

import com.mapbox.geojson.Feature
import com.quadarix.mapbox.MPPointAnnotation
import kotlin.jvm.internal.Ref

/**
 * Routes a marker click: stop markers go to the route renderer, the start and end markers to
 * their click handlers, and any other marker to the marker click listener.
 */
internal class MarkerClickLambda(
    private val markerIdRef: Ref.ObjectRef<String?>,
    private val provider: MapProvider,
    private val featureRef: Ref.ObjectRef<Feature?>,
) {
    fun invoke(): Any? {
        // The stopId substring test runs first, so such an id never reaches the start or end
        // comparison. The id must be non-null.
        return if (markerIdRef.element!!.contains("stopId")) {
            provider.activeRouteRenderer?.stopClicked(featureRef.element)
        } else if (markerIdRef.element == provider.startMarkerId) {
            provider.activeRouteRenderer?.onStartMarkerClick()
        } else if (markerIdRef.element == provider.endMarkerId) {
            provider.activeRouteRenderer?.onEndMarkerClick()
        } else {
            // This needs a current feature collection; a null one throws here.
            val annotation = MPPointAnnotation(
                provider.mapRenderer?.mCurrentFeatureCollection!!,
                markerIdRef.element!!,
            )
            provider.markerClickListener?.onMarkerClick(annotation)
        }
    }
}

/*
 * Attaches a style to a MapProvider's map and keeps basemap settings in step with it. load either
 * loads a style from a URL, whose callback runs configureStyle, or takes the map's current style
 * into onStyleReady. Both paths store the style on the provider and flush styleCallbacks with it.
 * Only the URL path applies explicit label settings and subscribes to camera changes, which feed
 * applyTransitionBasedOnZoom. A destroy hook nulls map and mapRenderer, and every later step
 * guards on map with a safe call.
 */
package com.quadarix.mapbox.internal

import android.content.Context
import com.mapbox.bindgen.Value
import com.mapbox.maps.CameraChanged
import com.mapbox.maps.Style
import com.mapbox.maps.plugin.scalebar.scalebar

internal object MapStyleLoader {

    fun load(
        provider: MapProvider,
        loadFromUrl: Boolean,
        context: Context
    ) {
        if (loadFromUrl) {
            // Only this branch reaches configureStyle, so label settings and the camera
            // subscription exist only when the style is loaded from the URL.
            provider.map?.loadStyle("mapbox://styles/mapspeople/clrakuu6s003j01pf11uz5d45") { style ->
                configureStyle(provider, style)
            }
        } else {
            provider.map?.getStyle { style ->
                onStyleReady(provider, style)
            }
        }

        // Clearing these on destroy turns later map?. calls into no-ops.
        provider.mapView.handleOnDestroyed(provider.getActivity(context)) {
            provider.map = null
            provider.mapRenderer = null
        }

        provider.mapView.scalebar.enabled = false

        // The renderer is built from whatever map is set at this point; if map is already null,
        // mapRenderer stays unset.
        provider.map?.let {
            provider.mapRenderer = MapRenderer(it, provider, provider.mainDispatcher)
        }
    }

    private fun onStyleReady(provider: MapProvider, style: Style) {
        provider.style = style
        provider.styleCallbacks.flush(style)
    }

    private fun configureStyle(provider: MapProvider, style: Style) {
        provider.style = style
        provider.styleCallbacks.flush(style)

        // A null flag leaves these labels unset here, so zoom-based switching can decide them;
        // true or false pins both labels, because the zoom updater writes labels only when the
        // flag is null.
        when (provider.showMapMarkers) {
            true -> {
                style.setStyleImportConfigProperty(
                    "basemap",
                    "showPointOfInterestLabels",
                    Value.valueOf(true)
                )
                style.setStyleImportConfigProperty(
                    "basemap",
                    "showPlaceLabels",
                    Value.valueOf(true)
                )
            }
            false -> {
                style.setStyleImportConfigProperty(
                    "basemap",
                    "showPointOfInterestLabels",
                    Value.valueOf(false)
                )
                style.setStyleImportConfigProperty(
                    "basemap",
                    "showPlaceLabels",
                    Value.valueOf(false)
                )
            }
            null -> {
                // do nothing
            }
        }

        when (provider.showRoadLabels) {
            true -> style.setStyleImportConfigProperty(
                "basemap",
                "showRoadLabels",
                Value.valueOf(true)
            )
            false -> style.setStyleImportConfigProperty(
                "basemap",
                "showRoadLabels",
                Value.valueOf(false)
            )
            null -> {
                // do nothing
            }
        }

        // The handle is kept in pendingJobs so the subscription can be cancelled. The direct call
        // sets opacity for the starting zoom before any camera move.
        provider.map?.let { mapboxMap ->
            provider.pendingJobs.add(
                mapboxMap.subscribeCameraChanged { cameraChanged ->
                    onCameraChanged(provider, cameraChanged)
                }
            )
            provider.applyTransitionBasedOnZoom(mapboxMap.cameraState, style)
        }
    }

    private fun onCameraChanged(
        provider: MapProvider,
        cameraChanged: CameraChanged
    ) {
        // Reads the stored style rather than one captured at subscription time, and skips the
        // update if no style is set.
        provider.style?.let { style ->
            provider.applyTransitionBasedOnZoom(
                cameraChanged.cameraState,
                style
            )
        }
    }
}

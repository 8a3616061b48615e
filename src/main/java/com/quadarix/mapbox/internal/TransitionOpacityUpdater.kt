/*
 * Writes basemap config properties from the camera zoom, which is split into three bands around
 * quadaRixTransitionLevel. Above the middle band, buildings are hidden and default labels are
 * turned off. Below it, buildings and labels are restored. Inside it, building opacity is
 * interpolated and labels are left as they are. Label properties are written only when
 * showMapMarkers or showRoadLabels is null, so explicit true or false choices stay in force.
 */
package com.quadarix.mapbox.internal

import com.mapbox.bindgen.Value
import com.mapbox.maps.CameraState
import com.mapbox.maps.Style
import com.quadarix.core.MPFeatureType

internal object TransitionOpacityUpdater {
    /**
     * Fades basemap buildings and switches default labels around the provider's transition level,
     * comparing against camera zoom minus one.
     */
    fun update(
        cameraState: CameraState,
        provider: MapProvider,
        style: Style
    ) {
        // Camera zoom shifted down by one level before comparing with the transition level
        val currentZoom = cameraState.zoom - 1
        // With a level of 18, a camera zoom of 19.5 gives 18.5 here, past the level, so buildings
        // drop to 0 opacity even while extruded buildings are hidden.
        if (currentZoom > provider.quadaRixTransitionLevel) {
            style.setStyleImportConfigProperty(
                "basemap",
                "buildingsOpacity",
                Value.valueOf(0L)
            )
            if (provider.showMapMarkers == null) {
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
            if (provider.showRoadLabels == null) {
                style.setStyleImportConfigProperty(
                    "basemap",
                    "showRoadLabels",
                    Value.valueOf(false)
                )
            }
        } else if (currentZoom < provider.quadaRixTransitionLevel - 1) {
            // While extruded buildings are hidden, basemap buildings opacity is not touched.
            if (!provider.hiddenFeaturesList.contains(MPFeatureType.EXTRUDED_BUILDINGS)) {
                style.setStyleImportConfigProperty(
                    "basemap",
                    "buildingsOpacity",
                    Value.valueOf(1L)
                )
            }
            if (provider.showMapMarkers == null) {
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
            if (provider.showRoadLabels == null) {
                style.setStyleImportConfigProperty(
                    "basemap",
                    "showRoadLabels",
                    Value.valueOf(true)
                )
            }
        } else if (!provider.hiddenFeaturesList.contains(MPFeatureType.EXTRUDED_BUILDINGS)) {
            // This branch covers camera zoom between the level and the level plus one. With level
            // 18 and zoom 18.5, currentZoom is 17.5 and opacity is 0.5. Opacity runs from 1 at the
            // lower edge to 0 at the upper edge, matching the values set in the outer bands.
            style.setStyleImportConfigProperty(
                "basemap",
                "buildingsOpacity",
                Value.valueOf(provider.quadaRixTransitionLevel - currentZoom)
            )
        }
    }
}

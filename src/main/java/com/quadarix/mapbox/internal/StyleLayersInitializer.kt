/*
 * Invoked with a Style, it builds the renderer's whole layer stack in one pass. Each create or add
 * call gets the id of the layer made just before it. The call order therefore fixes the stacking,
 * and moving a call changes which id the next layer is placed against.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.layers.generated.LineLayer

/**
 * Adds the renderer's layers to the style in a fixed order, each one given the id of the layer added before it.
 */
internal class StyleLayersInitializer(private val renderer: MapRenderer) : (Style) -> Unit {
    override fun invoke(style: Style) {
        with(renderer) {
            // A line layer whose id is MapProvider.uuid and whose source id is "notImportant" goes
            // in first, through safeAddLayer.
            safeAddLayer(style, LineLayer(MapProvider.uuid.toString(), "notImportant"))
            // The clip layer starts the chain, so it gets null instead of a preceding layer id.
            createClipLayer(style, null)
            addAreaFillLayer(style, "clipLayer")
            createAreaLineLayer(style, "areaFillLayer")
            createFloorplanFillLayer(style, "areaLineLayer")
            createFloorplanLineLayer(style, "floorplanFillLayer")
            createModel2DLayer(style, "floorplanLineLayer")
            createFlatLabelLayer(style, "model2DLayer")
            createStaticRouteLayer(style, "flatLabelLayer")
            addAnimatedRouteLineLayer(style, "staticRouteLayer")
            createModel3DLayer(style, "animatedRouteLayer")
            createWallLayer(style, "model3DLayer")
            createExtrusionLayer(style, "wallLayer")
            createElevatedModel2DLayer(style, "extrusionLayer")
            createPoiLayer(style, "elevatedModel2DLayer")
            createGraphicLabelLayer(style, "poiLayer")
            createPoiNoCollisionLayer(style, "graphicLabelLayer")
            createGraphicLabelNoCollisionLayer(style, "poiNoCollisionLayer")
            createRouteMarkerLayer(style, "graphicLabelNoCollisionLayer")
            createPositioningCircleLayer(style, "routeMarkerLayer")
            createPositioningPoiLayer(style, "PositioningCircleLayer")
        }
    }
}

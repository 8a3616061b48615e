// Stand-in for the Mapbox Maps SDK's layer types: each setter keeps its property under the style's name for it.
package com.mapbox.maps.extension.style.layers.generated

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.layers.properties.generated.CirclePitchAlignment
import com.mapbox.maps.extension.style.layers.properties.generated.CirclePitchScale
import com.mapbox.maps.extension.style.layers.properties.generated.IconPitchAlignment
import com.mapbox.maps.extension.style.layers.properties.generated.IconRotationAlignment
import com.mapbox.maps.extension.style.layers.properties.generated.IconTextFit
import com.mapbox.maps.extension.style.layers.properties.generated.LineCap
import com.mapbox.maps.extension.style.layers.properties.generated.LineJoin
import com.mapbox.maps.extension.style.layers.properties.generated.ModelType
import com.mapbox.maps.extension.style.layers.properties.generated.SymbolPlacement
import com.mapbox.maps.extension.style.layers.properties.generated.SymbolZOrder
import com.mapbox.maps.extension.style.layers.properties.generated.TextAnchor
import com.mapbox.maps.extension.style.layers.properties.generated.TextJustify
import com.mapbox.maps.extension.style.layers.properties.generated.TextPitchAlignment
import com.mapbox.maps.extension.style.layers.properties.generated.TextRotationAlignment

class FillLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId, "fill") {
    fun fillColor(fillColor: Expression) = set("fill-color", fillColor)
    fun fillOpacity(fillOpacity: Expression) = set("fill-opacity", fillOpacity)
    fun fillSortKey(fillSortKey: Expression) = set("fill-sort-key", fillSortKey)
}

class LineLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId, "line") {
    fun lineColor(lineColor: Expression) = set("line-color", lineColor)
    fun lineColor(lineColor: Int) = set("line-color", color(lineColor))
    fun lineWidth(lineWidth: Double) = set("line-width", lineWidth)
    fun lineWidth(lineWidth: Expression) = set("line-width", lineWidth)
    fun lineOpacity(lineOpacity: Expression) = set("line-opacity", lineOpacity)
    fun lineSortKey(lineSortKey: Expression) = set("line-sort-key", lineSortKey)
    fun lineJoin(lineJoin: LineJoin) = set("line-join", lineJoin.value)
    fun lineCap(lineCap: LineCap) = set("line-cap", lineCap.value)
}

fun lineLayer(layerId: String, sourceId: String, block: LineLayer.() -> Unit) = LineLayer(layerId, sourceId).apply(block)

class FillExtrusionLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId, "fill-extrusion") {
    fun fillExtrusionColor(fillExtrusionColor: Expression) = set("fill-extrusion-color", fillExtrusionColor)
    fun fillExtrusionHeight(fillExtrusionHeight: Expression) = set("fill-extrusion-height", fillExtrusionHeight)
    fun fillExtrusionOpacity(fillExtrusionOpacity: Double) = set("fill-extrusion-opacity", fillExtrusionOpacity)
}

class CircleLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId, "circle") {
    fun circleRadius(circleRadius: Expression) = set("circle-radius", circleRadius)
    fun circleColor(circleColor: String) = set("circle-color", circleColor)
    fun circleOpacity(circleOpacity: Double) = set("circle-opacity", circleOpacity)
    fun circleStrokeColor(circleStrokeColor: String) = set("circle-stroke-color", circleStrokeColor)
    fun circleStrokeWidth(circleStrokeWidth: Double) = set("circle-stroke-width", circleStrokeWidth)
    fun circleStrokeOpacity(circleStrokeOpacity: Double) = set("circle-stroke-opacity", circleStrokeOpacity)
    fun circleEmissiveStrength(circleEmissiveStrength: Double) = set("circle-emissive-strength", circleEmissiveStrength)
    fun circlePitchAlignment(circlePitchAlignment: CirclePitchAlignment) = set("circle-pitch-alignment", circlePitchAlignment.value)
    fun circlePitchScale(circlePitchScale: CirclePitchScale) = set("circle-pitch-scale", circlePitchScale.value)
}

class ClipLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId, "clip") {
    fun clipLayerTypes(clipLayerTypes: List<String>) = set("clip-layer-types", clipLayerTypes)
    fun clipLayerScope(clipLayerScope: List<String>) = set("clip-layer-scope", clipLayerScope)
}

class ModelLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId, "model") {
    fun modelId(modelId: Expression) = set("model-id", modelId)
    fun modelRotation(modelRotation: Expression) = set("model-rotation", modelRotation)
    fun modelScale(modelScale: Expression) = set("model-scale", modelScale)
    fun modelType(modelType: ModelType) = set("model-type", modelType.value)
}

class RasterLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId, "raster") {
    fun rasterOpacity(rasterOpacity: Expression) = set("raster-opacity", rasterOpacity)
}

class SymbolLayer(layerId: String, sourceId: String) : Layer(layerId, sourceId, "symbol") {
    fun symbolPlacement(symbolPlacement: SymbolPlacement) = set("symbol-placement", symbolPlacement.value)
    fun symbolSortKey(symbolSortKey: Expression) = set("symbol-sort-key", symbolSortKey)
    fun symbolZElevate(symbolZElevate: Boolean) = set("symbol-z-elevate", symbolZElevate)
    fun symbolZOrder(symbolZOrder: SymbolZOrder) = set("symbol-z-order", symbolZOrder.value)
    fun iconImage(iconImage: String) = set("icon-image", iconImage)
    fun iconImage(iconImage: Expression) = set("icon-image", iconImage)
    fun iconAnchor(iconAnchor: Expression) = set("icon-anchor", iconAnchor)
    fun iconAllowOverlap(iconAllowOverlap: Boolean) = set("icon-allow-overlap", iconAllowOverlap)
    fun iconIgnorePlacement(iconIgnorePlacement: Boolean) = set("icon-ignore-placement", iconIgnorePlacement)
    fun iconOptional(iconOptional: Boolean) = set("icon-optional", iconOptional)
    fun iconOpacity(iconOpacity: Double) = set("icon-opacity", iconOpacity)
    fun iconOpacity(iconOpacity: Expression) = set("icon-opacity", iconOpacity)
    fun iconRotate(iconRotate: Double) = set("icon-rotate", iconRotate)
    fun iconRotate(iconRotate: Expression) = set("icon-rotate", iconRotate)
    fun iconSize(iconSize: Expression) = set("icon-size", iconSize)
    fun iconTextFit(iconTextFit: IconTextFit) = set("icon-text-fit", iconTextFit.value)
    fun iconPitchAlignment(iconPitchAlignment: IconPitchAlignment) = set("icon-pitch-alignment", iconPitchAlignment.value)
    fun iconRotationAlignment(iconRotationAlignment: IconRotationAlignment) =
        set("icon-rotation-alignment", iconRotationAlignment.value)
    fun textField(textField: Expression) = set("text-field", textField)
    fun textFont(textFont: List<String>) = set("text-font", textFont)
    fun textSize(textSize: Double) = set("text-size", textSize)
    fun textSize(textSize: Expression) = set("text-size", textSize)
    fun textColor(textColor: String) = set("text-color", textColor)
    fun textColor(textColor: Expression) = set("text-color", textColor)
    fun textOpacity(textOpacity: Expression) = set("text-opacity", textOpacity)
    fun textHaloColor(textHaloColor: String) = set("text-halo-color", textHaloColor)
    fun textHaloColor(textHaloColor: Expression) = set("text-halo-color", textHaloColor)
    fun textHaloWidth(textHaloWidth: Double) = set("text-halo-width", textHaloWidth)
    fun textHaloWidth(textHaloWidth: Expression) = set("text-halo-width", textHaloWidth)
    fun textHaloBlur(textHaloBlur: Double) = set("text-halo-blur", textHaloBlur)
    fun textHaloBlur(textHaloBlur: Expression) = set("text-halo-blur", textHaloBlur)
    fun textLetterSpacing(textLetterSpacing: Double) = set("text-letter-spacing", textLetterSpacing)
    fun textMaxWidth(textMaxWidth: Double) = set("text-max-width", textMaxWidth)
    fun textMaxWidth(textMaxWidth: Expression) = set("text-max-width", textMaxWidth)
    fun textAnchor(textAnchor: TextAnchor) = set("text-anchor", textAnchor.value)
    fun textAnchor(textAnchor: Expression) = set("text-anchor", textAnchor)
    fun textJustify(textJustify: TextJustify) = set("text-justify", textJustify.value)
    fun textOffset(textOffset: Expression) = set("text-offset", textOffset)
    fun textRotate(textRotate: Expression) = set("text-rotate", textRotate)
    fun textAllowOverlap(textAllowOverlap: Boolean) = set("text-allow-overlap", textAllowOverlap)
    fun textIgnorePlacement(textIgnorePlacement: Boolean = false) = set("text-ignore-placement", textIgnorePlacement)
    fun textOptional(textOptional: Boolean) = set("text-optional", textOptional)
    fun textPitchAlignment(textPitchAlignment: TextPitchAlignment) = set("text-pitch-alignment", textPitchAlignment.value)
    fun textRotationAlignment(textRotationAlignment: TextRotationAlignment) =
        set("text-rotation-alignment", textRotationAlignment.value)
}

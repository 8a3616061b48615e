// Stand-in for the Mapbox Maps SDK's Style (com.mapbox.maps): keeps sources, layers, images, models and import configuration as data; draws nothing.
package com.mapbox.maps

import android.graphics.Bitmap
import android.util.Log
import com.mapbox.bindgen.DataRef
import com.mapbox.bindgen.Value
import com.mapbox.geojson.Feature
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.sources.Source
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import java.nio.ByteBuffer

@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
annotation class MapboxExperimental

/** Pixels of a style image, four bytes (RGBA) each. */
class Image(val width: Int, val height: Int, val data: DataRef)

class ImageStretches(val first: Float, val second: Float)

class ImageContent(val left: Float, val top: Float, val right: Float, val bottom: Float)

/** Where a new layer goes: above one layer, below one, or at an index; all null puts it on top. */
class LayerPosition(val above: String?, val below: String?, val at: Int?)

class StyleObjectInfo(val id: String, val type: String)

class Style internal constructor(val styleURI: String, internal val map: MapboxMap) {

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    /** Layers from bottom to top. */
    internal val layers = mutableListOf<Layer>()
    internal val sources = LinkedHashMap<String, Source>()
    val images = HashMap<String, Image>()
    private val models = HashMap<String, String>()
    private val importConfig = HashMap<String, MutableMap<String, Any?>>()

    val styleLayers: List<StyleObjectInfo>
        get() = layers.map { StyleObjectInfo(it.layerId, it.type) }

    val styleSources: List<StyleObjectInfo>
        get() = sources.values.map { StyleObjectInfo(it.sourceId, it.type) }

    fun styleLayerExists(layerId: String) = layers.any { it.layerId == layerId }

    fun styleSourceExists(sourceId: String) = sources.containsKey(sourceId)

    internal fun addLayer(layer: Layer, position: LayerPosition?) {
        val index = when {
            styleLayerExists(layer.layerId) -> return warn("layer ${layer.layerId} exists already")
            position?.above != null -> layers.indexOfFirst { it.layerId == position.above }.let { if (it < 0) it else it + 1 }
            position?.below != null -> layers.indexOfFirst { it.layerId == position.below }
            position?.at != null -> position.at.coerceIn(0, layers.size)
            else -> layers.size
        }
        if (index < 0) return warn("layer ${layer.layerId} not added: no layer ${position?.above ?: position?.below}")
        layers.add(index, layer)
    }

    internal fun putSource(source: Source) {
        if (styleSourceExists(source.sourceId)) return warn("source ${source.sourceId} exists already")
        sources[source.sourceId] = source
        source.style = this
    }

    fun removeStyleLayer(layerId: String) {
        layers.removeAll { it.layerId == layerId }
    }

    fun removeStyleSource(sourceId: String) {
        // Removes even a source that layers still use; the SDK refuses that and returns an error.
        sources.remove(sourceId)?.style = null
    }

    fun setStyleLayerProperty(layerId: String, property: String, value: Value) {
        // A missing layer is skipped silently and any property name or value is kept; the SDK
        // validates both and returns an error.
        layers.firstOrNull { it.layerId == layerId }?.properties?.put(property, value.contents)
    }

    fun setStyleImportConfigProperty(importId: String, config: String, value: Value) {
        importConfig.getOrPut(importId) { HashMap() }[config] = value.contents
    }

    fun addImage(imageId: String, bitmap: Bitmap) {
        val buffer = ByteBuffer.allocate(bitmap.byteCount)
        bitmap.copyPixelsToBuffer(buffer)
        images[imageId] = Image(bitmap.width, bitmap.height, DataRef(buffer))
    }

    /** Keeps the image; stretch areas and content box matter only to drawing. */
    fun addStyleImage(
        imageId: String,
        scale: Float,
        image: Image,
        sdf: Boolean,
        stretchX: List<ImageStretches>,
        stretchY: List<ImageStretches>,
        content: ImageContent?
    ) {
        // Scale and sdf are dropped too; the SDK uses scale as the image's pixel ratio and sdf to
        // let icon-color tint it.
        images[imageId] = image
    }

    fun hasStyleImage(imageId: String) = images.containsKey(imageId)

    fun getStyleImage(imageId: String): Image? = images[imageId]

    fun removeStyleImage(imageId: String) {
        images.remove(imageId)
    }

    fun addStyleModel(modelId: String, modelUri: String) {
        models[modelId] = modelUri
    }

    fun removeStyleModel(modelId: String) {
        models.remove(modelId)
    }

    fun addGeoJSONSourceFeatures(sourceId: String, dataId: String, features: List<Feature>) {
        (sources[sourceId] as? GeoJsonSource)?.addFeatures(features, dataId)
    }

    fun removeGeoJSONSourceFeatures(sourceId: String, dataId: String, featureIds: List<String>) {
        (sources[sourceId] as? GeoJsonSource)?.removeFeatures(featureIds, dataId)
    }

    private fun warn(message: String) {
        Log.w("Mapbox", message)
    }
}

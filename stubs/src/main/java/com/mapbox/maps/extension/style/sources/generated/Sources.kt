// Stand-in for the Mapbox Maps SDK's GeoJSON and raster sources: a GeoJSON source holds its features, a raster source its tile set.
package com.mapbox.maps.extension.style.sources.generated

import com.google.gson.JsonParser
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Geometry
import com.mapbox.geojson.gson.GeometryGeoJson
import com.mapbox.maps.extension.style.sources.Source
import com.mapbox.maps.extension.style.sources.TileSet

class GeoJsonSource private constructor(sourceId: String) : Source(sourceId, "geojson") {

    val features = mutableListOf<Feature>()

    /** Line simplification, kept as data: nothing is drawn. */
    var tolerance: Double? = null
        private set

    fun featureCollection(featureCollection: FeatureCollection, dataId: String = "") =
        replace(featureCollection.features().orEmpty(), dataId)

    fun feature(feature: Feature, dataId: String = "") = replace(listOf(feature), dataId)

    fun geometry(geometry: Geometry, dataId: String = "") = replace(listOf(Feature.fromGeometry(geometry)), dataId)

    /** GeoJSON text: a feature collection, a feature or a geometry; empty text clears the source. */
    fun data(data: String, dataId: String = ""): GeoJsonSource {
        // Reads the text only as inline GeoJSON; the real Mapbox data() also takes the URL of a
        // GeoJSON file, which this stub does not fetch.
        val type = if (data.isBlank()) null else JsonParser.parseString(data).asJsonObject.get("type")?.asString
        return replace(
            when (type) {
                null -> emptyList()
                "FeatureCollection" -> FeatureCollection.fromJson(data).features().orEmpty()
                "Feature" -> listOf(Feature.fromJson(data))
                else -> listOf(Feature.fromGeometry(GeometryGeoJson.fromJson(data)))
            },
            dataId
        )
    }

    private fun replace(features: List<Feature>, dataId: String): GeoJsonSource {
        this.features.clear()
        this.features.addAll(features)
        dataChanged(dataId)
        return this
    }

    /** A feature whose id the source holds already takes that feature's place. */
    internal fun addFeatures(features: List<Feature>, dataId: String) {
        val ids = features.mapNotNull { it.id() }.toSet()
        this.features.removeAll { it.id() in ids }
        this.features.addAll(features)
        dataChanged(dataId)
    }

    internal fun removeFeatures(featureIds: List<String>, dataId: String) {
        this.features.removeAll { it.id() in featureIds }
        dataChanged(dataId)
    }

    class Builder(private val sourceId: String) {
        private var featureCollection: FeatureCollection? = null
        private var tolerance: Double? = null

        fun featureCollection(featureCollection: FeatureCollection) = apply { this.featureCollection = featureCollection }
        fun tolerance(tolerance: Double) = apply { this.tolerance = tolerance }
        fun build() = GeoJsonSource(sourceId).also { source ->
            source.tolerance = tolerance
            featureCollection?.let { source.features.addAll(it.features().orEmpty()) }
        }
    }
}

fun geoJsonSource(id: String, block: GeoJsonSource.Builder.() -> Unit = {}) = GeoJsonSource.Builder(id).apply(block).build()

class RasterSource private constructor(sourceId: String, val tileSet: TileSet?, val tileSize: Long?) : Source(sourceId, "raster") {

    /** Whether tiles skip the local cache, kept as data. */
    var volatile: Boolean = false
        private set

    fun volatile_(volatile: Boolean) = apply { this.volatile = volatile }

    class Builder(private val sourceId: String) {
        private var tileSet: TileSet? = null
        private var tileSize: Long? = null

        fun tileSet(tileSet: TileSet) = apply { this.tileSet = tileSet }
        fun tileSize(tileSize: Long) = apply { this.tileSize = tileSize }
        fun build() = RasterSource(sourceId, tileSet, tileSize)
    }
}

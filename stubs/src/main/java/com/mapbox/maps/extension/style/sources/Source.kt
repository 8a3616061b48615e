// Stand-in for the Mapbox Maps SDK's style Source, tile sets and the style's source functions: sources are kept as data.
package com.mapbox.maps.extension.style.sources

import com.mapbox.geojson.Feature
import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource

abstract class Source(val sourceId: String, val type: String) {
    /** The style that holds the source, once added. */
    internal var style: Style? = null

    /** Tells the map that the data changed. */
    protected fun dataChanged(dataId: String?) {
        style?.let { it.map.sourceDataChanged(sourceId, dataId) }
    }
}

class TileSet private constructor(val tilejson: String, val tiles: List<String>) {
    class Builder(private val tilejson: String, private val tiles: List<String>) {
        fun build() = TileSet(tilejson, tiles)
    }
}

/** Adds the source, unless the style holds one with its id already. */
fun Style.addSource(source: Source) = putSource(source)

fun Style.getSource(sourceId: String): Source? = sources[sourceId]

inline fun <reified T : Source> Style.getSourceAs(sourceId: String): T? = getSource(sourceId) as? T

fun GeoJsonSource.addGeoJSONSourceFeatures(features: List<Feature>, dataId: String = "") = addFeatures(features, dataId)

fun GeoJsonSource.removeGeoJSONSourceFeatures(featureIds: List<String>, dataId: String = "") = removeFeatures(featureIds, dataId)

object SourceUtils {
    @JvmStatic
    fun addSource(style: Style, source: Source) = style.addSource(source)
}

// Stand-in for the Mapbox Maps SDK's style Layer and its style functions: a layer keeps its source and its properties (values and expressions) as data.
package com.mapbox.maps.extension.style.layers

import com.mapbox.maps.LayerPosition
import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.properties.generated.Visibility

abstract class Layer(val layerId: String, val sourceId: String?, val type: String) {

    /** Property values by their style name ("line-width", "filter", ...). */
    val properties = LinkedHashMap<String, Any?>()

    /**
     * Only records the value; the real Mapbox Layer also applies a property set on a layer already
     * in a style to that style at once.
     */
    protected fun <T : Layer> T.set(name: String, value: Any?): T = apply { properties[name] = value }

    /** An Android color as the style's "rgba(r, g, b, a)" text. */
    protected fun color(color: Int) =
        "rgba(${color shr 16 and 0xFF}, ${color shr 8 and 0xFF}, ${color and 0xFF}, ${(color ushr 24) / 255.0})"

    fun filter(filter: Expression) = set("filter", filter)
    fun visibility(visibility: Visibility) = set("visibility", visibility.value)
    fun slot(slot: String) = set("slot", slot)
}

fun Style.getLayer(layerId: String): Layer? = layers.firstOrNull { it.layerId == layerId }

inline fun <reified T : Layer> Style.getLayerAs(layerId: String): T? = getLayer(layerId) as? T

/** Adds the layer at the position, or on top; a layer whose neighbour is missing is not added. */
fun Style.addPersistentLayer(layer: Layer, position: LayerPosition? = null) = addLayer(layer, position)

object LayerUtils {
    @JvmStatic
    fun addPersistentLayer(style: Style, layer: Layer, position: LayerPosition?) = style.addPersistentLayer(layer, position)
}

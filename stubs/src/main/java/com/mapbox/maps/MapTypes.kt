// Stand-in for the Mapbox Maps SDK's camera, query, event and view annotation types (com.mapbox.maps): plain data.
package com.mapbox.maps

import com.mapbox.geojson.Feature
import com.mapbox.geojson.Geometry
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.style.expressions.generated.Expression

/** Insets from the map view's edges, in pixels. */
class EdgeInsets(val top: Double, val left: Double, val bottom: Double, val right: Double)

class ScreenCoordinate(val x: Double, val y: Double)

class CoordinateBounds(val southwest: Point, val northeast: Point) {
    fun center(): Point = Point.fromLngLat(
        (southwest.longitude() + northeast.longitude()) / 2,
        (southwest.latitude() + northeast.latitude()) / 2
    )
}

/** What a camera change sets; a null field stays as it is. */
class CameraOptions private constructor(
    val center: Point?,
    val padding: EdgeInsets?,
    val zoom: Double?,
    val bearing: Double?,
    val pitch: Double?
) {
    class Builder {
        private var center: Point? = null
        private var padding: EdgeInsets? = null
        private var zoom: Double? = null
        private var bearing: Double? = null
        private var pitch: Double? = null

        fun center(center: Point?) = apply { this.center = center }
        fun padding(padding: EdgeInsets?) = apply { this.padding = padding }
        fun zoom(zoom: Double?) = apply { this.zoom = zoom }
        fun bearing(bearing: Double?) = apply { this.bearing = bearing }
        fun pitch(pitch: Double?) = apply { this.pitch = pitch }
        fun build() = CameraOptions(center, padding, zoom, bearing, pitch)
    }
}

class CameraState(
    val center: Point,
    val padding: EdgeInsets,
    val zoom: Double,
    val bearing: Double,
    val pitch: Double
)

/**
 * Only maxZoom; the SDK's bounds options also set bounds, minZoom, minPitch and maxPitch.
 */
class CameraBoundsOptions private constructor(val maxZoom: Double?) {
    class Builder {
        private var maxZoom: Double? = null

        fun maxZoom(maxZoom: Double) = apply { this.maxZoom = maxZoom }
        fun build() = CameraBoundsOptions(maxZoom)
    }
}

class CameraBounds(val maxZoom: Double)

class CameraChanged(val cameraState: CameraState)

class SourceDataLoaded(val id: String, val dataId: String?, val loaded: Boolean?)

class StyleImageRemoveUnused(val imageId: String)

/** A query at one point of the screen. */
class RenderedQueryGeometry(val screenCoordinate: ScreenCoordinate)

/** The layers to query (all when null) and a filter the features must pass. */
class RenderedQueryOptions(val layerIds: List<String>?, val filter: Expression?)

class QueriedFeature(val feature: Feature, val source: String, val sourceLayer: String?, val state: Any?)

class QueriedRenderedFeature(val queriedFeature: QueriedFeature, val layers: List<String>)

/**
 * Lacks the SDK's corner anchors TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT and BOTTOM_RIGHT.
 */
enum class ViewAnnotationAnchor { TOP, LEFT, RIGHT, BOTTOM, CENTER }

class ViewAnnotationAnchorConfig(val anchor: ViewAnnotationAnchor, val offsetX: Double, val offsetY: Double) {
    class Builder {
        private var anchor = ViewAnnotationAnchor.CENTER
        private var offsetX = 0.0
        private var offsetY = 0.0

        fun anchor(anchor: ViewAnnotationAnchor) = apply { this.anchor = anchor }
        fun offsetX(offsetX: Double) = apply { this.offsetX = offsetX }
        fun offsetY(offsetY: Double) = apply { this.offsetY = offsetY }
        fun build() = ViewAnnotationAnchorConfig(anchor, offsetX, offsetY)
    }
}

/** Where a view annotation stands: its geometry, its anchors and whether it may overlap others. */
class ViewAnnotationOptions(
    val geometry: Geometry?,
    val variableAnchors: List<ViewAnnotationAnchorConfig>,
    val allowOverlap: Boolean
) {
    class Builder {
        internal var geometry: Geometry? = null
        internal val variableAnchors = mutableListOf<ViewAnnotationAnchorConfig>()
        private var allowOverlap = false

        fun allowOverlap(allowOverlap: Boolean) = apply { this.allowOverlap = allowOverlap }
        fun build() = ViewAnnotationOptions(geometry, variableAnchors.toList(), allowOverlap)
    }
}

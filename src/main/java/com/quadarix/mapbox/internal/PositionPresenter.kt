/*
 * Draws a user's position on a Mapbox style as a center point source plus an accuracy circle
 * source, whose single feature carries a radius derived from the accuracy and the latitude. Every
 * map change goes through mapProvider.getStyle into a top-level helper that finds a source, layer
 * or image by a fixed id and does nothing when it is absent. The first update that has a point
 * creates the sources, applies the stored display rule's circle style and marks the presenter
 * initialized. After that, rule updates fetch the icon asynchronously and apply it with the rule's
 * fill. Opacity is stored apart from what is shown, so hiding and showing restores it.
 */
package com.quadarix.mapbox.internal

import android.graphics.Bitmap
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.layers.generated.CircleLayer
import com.mapbox.maps.extension.style.layers.generated.SymbolLayer
import com.mapbox.maps.extension.style.layers.getLayerAs
import com.mapbox.maps.extension.style.layers.properties.generated.Visibility
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import com.quadarix.core.MPDisplayRule
import com.quadarix.core.MPIPositionPresenter
import com.quadarix.core.MPPositionResultInterface
import com.quadarix.core.errors.MIError
import com.quadarix.mapbox.converters.toPoint
import kotlin.math.cos

/**
 * Implements integration between SDK core and Mapbox to present position indication on the map.
 */
class PositionPresenter internal constructor(
    private val mapProvider: MapProvider
) : MPIPositionPresenter {

    /**
     * Set to true only once showPosition sees a non-null point; until then each update with a
     * position calls showPosition again.
     */
    private var initialized = false
    /**
     * Accuracy of the last position that had a point; updateAccuracyCircle turns it into the
     * circle radius.
     */
    private var accuracy = 0.0
    /**
     * While true, setVisible also switches the accuracy circle layer between VISIBLE and NONE.
     */
    private var applyVisibility = true
    /**
     * The requested icon opacity, kept even while hidden so that setVisible(true) can put it back.
     */
    private var markerOpacity = 1.0
    private var displayRule: MPDisplayRule? = null
    /**
     * Assigned in update just before showPosition reads it, and showPosition is only called from
     * there.
     */
    private lateinit var currentPosition: MPPositionResultInterface

    override fun destroy() {
        // Removes both sources and the center image; the layers are left in the style.
        mapProvider.getStyle(::clearStyleEntries)
    }

    /**
     * @return `true` if the position presentation opacity is > 0
     */
    override fun isVisible(): Boolean {
        // Reads the stored opacity, not the last visibility flag: after setMarkerOpacity(0.8) and
        // setVisible(false) this still returns true.
        return markerOpacity > 0
    }

    /**
     * Sets opacity of the position marker.
     *
     * @param opacity opacity value.
     */
    override fun setMarkerOpacity(opacity: Float) {
        // Stored before it is applied, so a later setVisible(true) reuses this value.
        markerOpacity = opacity.toDouble()
        updateMarkerOpacity(markerOpacity)
    }

    /**
     * @param visible visibility of the position indication
     */
    override fun setVisible(visible: Boolean) {
        // Hiding writes 0 to the layer but leaves markerOpacity unchanged.
        updateMarkerOpacity(if (visible) markerOpacity else 0.0)
        if (applyVisibility) {
            setCircleVisibility(visible)
        }
    }

    /**
     * Updates position indication.
     *
     * @param newPosition result of the user position.
     * @param visibility A flag that indicates if position indication should be shown.
     * @param opacity opacity of the position marker ranging from 0 to 1.0. Value 0 means completely transparent.
     */
    override fun update(
        newPosition: MPPositionResultInterface?,
        visibility: Boolean,
        opacity: Float
    ) {
        // A null position skips every data update, but the opacity and visibility below are still
        // applied.
        if (newPosition != null) {
            currentPosition = newPosition
            // If the first position has no point, initialized stays false and the next update
            // tries again.
            if (!initialized) {
                showPosition()
            }
            // Accuracy is stored only together with a point, so the circle's radius and its center
            // always come from the same position.
            val point = newPosition.point?.latLng?.toPoint()
            point?.let {
                accuracy = newPosition.accuracy.toDouble()
                updatePosition(it)
            }
            // Without a bearing the icon keeps its last rotation.
            if (newPosition.hasBearing()) {
                updateBearing(newPosition.bearing.toDouble())
            }
        }
        // Order matters: the opacity is stored first, then setVisible may override it with 0 on
        // the layer.
        setMarkerOpacity(opacity)
        setVisible(visibility)
    }

    /**
     * @param displayRule user position display rule.
     */
    override fun updateDisplayRule(displayRule: MPDisplayRule?) {
        if (displayRule != null) {
            this.displayRule = displayRule
            // Before initialization the rule is only stored; showPosition later applies its circle
            // style and fetches its icon.
            if (initialized) {
                // Before initialization the rule is only kept; showPosition comes back here once
                // the sources exist.
                displayRule.getIconAsync { bitmap, error -> onIconReady(this, displayRule, bitmap, error) }
            }
        }
    }

    private fun onIconReady(
        presenter: PositionPresenter,
        displayRule: MPDisplayRule,
        bitmap: Bitmap?,
        error: MIError?
    ) {
        // The circle style is applied whether or not a bitmap arrived.
        presenter.applyDisplayRule(bitmap, displayRule)
    }

    private fun applyDisplayRule(icon: Bitmap?, displayRule: MPDisplayRule) {
        // A null bitmap leaves the image already stored under the center id in place.
        icon?.let { updateCenterIcon(it) }
        applyCircleStyle(displayRule)
    }

    private fun updateMarkerOpacity(opacity: Double) {
        mapProvider.getStyle { style ->
            setIconOpacity(opacity, style)
        }
    }

    private fun showPosition() {
        val point = currentPosition.point?.latLng?.toPoint()

        // Sources are ensured before the point check, so they exist even when the first position
        // has no point.
        mapProvider.getStyle(::ensureSources)
        point?.let {
            // The full default style is applied only if a rule was set before the first point;
            // unset rule fields fall back to the DEFAULT_ values.
            displayRule?.let { applyDefaultStyle(it) }
            updateAccuracyCircle(it)
            initialized = true
            // Runs after initialized is set, so a stored rule now fetches its icon; a null rule
            // does nothing.
            updateDisplayRule(displayRule)
        }
    }

    private fun updateBearing(bearing: Double) {
        mapProvider.getStyle { style -> rotateIcon(bearing, style) }
    }

    private fun updatePosition(circleCenter: Point) {
        mapProvider.getStyle { style -> updateCenterSource(circleCenter, style) }
        updateAccuracyCircle(circleCenter)
    }

    private fun applyCircleStyle(displayRule: MPDisplayRule) {
        mapProvider.getStyle { style -> applyPolygonFill(displayRule, style) }
    }

    private fun updateCenterIcon(icon: Bitmap) {
        mapProvider.getStyle { style -> addCenterIcon(icon, style) }
    }

    private fun setCircleVisibility(isVisible: Boolean) {
        mapProvider.getStyle { style -> setCircleLayerVisibility(isVisible, style) }
    }

    private fun applyDefaultStyle(displayRule: MPDisplayRule) {
        mapProvider.getStyle { style -> applyDefaultLayerStyle(displayRule, style) }
    }

    private fun updateAccuracyCircle(circleCenter: Point) {
        // Calculate pixels per meter at given coordinates.
        val kMetersPerPixel = 0.019 // We need to scale the accuracy circle to map relative px.
        // Example: accuracy 10 at latitude 60 gives cos 0.5, so 10 / (0.019 × 0.5) ≈ 1052.6; at
        // the equator it is 10 / 0.019 ≈ 526.3. Near the poles the cosine nears 0 and the radius
        // grows without bound.
        val circleSize = accuracy / (kMetersPerPixel * cos(Math.toRadians(circleCenter.latitude())))
        val polygonFeature = Feature.fromGeometry(circleCenter)
        // The radius travels as the feature property "circleSize", not as geometry.
        polygonFeature.addNumberProperty(MAPBOX_PROPERTY_CIRCLE_FILL_RADIUS, circleSize)
        // Replaces the whole fill source data with this one feature.
        mapProvider.getStyle { style -> updateFillSource(polygonFeature, style) }
    }
}

/**
 * The source ids, layer ids and image id below are shared by the helpers; the layer ids must match
 * layers present in the style for any styling to take effect.
 */
private const val MAPBOX_PROPERTY_CIRCLE_FILL_RADIUS = "circleSize"
private const val MAPBOX_SOURCE_CIRCLE_CENTER = "CIRCLE_CENTER_SOURCE_ID"
private const val MAPBOX_SOURCE_CIRCLE_FILL = "CIRCLE_FILL_SOURCE_ID"
private const val MAPBOX_SOURCE_IMAGE_CENTER = "CIRCLE_CENTER_ICON_ID"
private const val MAPBOX_SOURCE_LAYER_CENTER = "PositioningPoiLayer"
private const val MAPBOX_SOURCE_LAYER_FILL = "PositioningCircleLayer"
private const val DEFAULT_FILL_COLOR = "#99A6FF"
private const val DEFAULT_FILL_OPACITY = 0.25
private const val DEFAULT_FILL_STROKE_COLOR = DEFAULT_FILL_COLOR
private const val DEFAULT_FILL_STROKE_WIDTH = 2.0
private const val DEFAULT_FILL_STROKE_OPACITY = 0.5

/**
 * Each source is checked first, so repeat calls from showPosition add nothing.
 */
private fun ensureSources(style: Style) {
    if (!style.styleSourceExists(MAPBOX_SOURCE_CIRCLE_CENTER)) {
        style.addSource(geoJsonSource(MAPBOX_SOURCE_CIRCLE_CENTER))
    }
    if (!style.styleSourceExists(MAPBOX_SOURCE_CIRCLE_FILL)) {
        style.addSource(geoJsonSource(MAPBOX_SOURCE_CIRCLE_FILL))
    }
}

private fun addCenterIcon(image: Bitmap, style: Style) {
    style.addImage(MAPBOX_SOURCE_IMAGE_CENTER, image)
}

private fun rotateIcon(bearing: Double, style: Style) {
    // Rotation goes only to the symbol layer; the circle is not rotated.
    style.getLayerAs<SymbolLayer>(MAPBOX_SOURCE_LAYER_CENTER)?.iconRotate(bearing)
}

private fun updateCenterSource(circleCenter: Point, style: Style) {
    // Moves the center by replacing the source geometry with the single point.
    style.getSourceAs<GeoJsonSource>(MAPBOX_SOURCE_CIRCLE_CENTER)?.geometry(circleCenter)
}

private fun updateFillSource(polygonFeature: Feature, style: Style) {
    style.getSourceAs<GeoJsonSource>(MAPBOX_SOURCE_CIRCLE_FILL)?.data(polygonFeature.toJson())
}

private fun setCircleLayerVisibility(isVisible: Boolean, style: Style) {
    style.getLayerAs<CircleLayer>(MAPBOX_SOURCE_LAYER_FILL)?.visibility(
        if (isVisible) Visibility.VISIBLE else Visibility.NONE
    )
}

private fun applyDefaultLayerStyle(displayRule: MPDisplayRule, style: Style) {
    // The layer may be null, so every setter is guarded and a missing layer skips all five.
    with (style.getLayerAs<CircleLayer>(MAPBOX_SOURCE_LAYER_FILL)) {
        this?.circleColor(displayRule.polygonFillColor ?: DEFAULT_FILL_COLOR)
        this?.circleOpacity(displayRule.polygonFillOpacity?.toDouble() ?: DEFAULT_FILL_OPACITY)
        this?.circleStrokeColor(displayRule.polygonStrokeColor ?: DEFAULT_FILL_STROKE_COLOR)
        this?.circleStrokeWidth(displayRule.polygonStrokeWidth?.toDouble() ?: DEFAULT_FILL_STROKE_WIDTH)
        this?.circleStrokeOpacity(displayRule.polygonStrokeOpacity?.toDouble() ?: DEFAULT_FILL_STROKE_OPACITY)
    }
}

/**
 * Changes only the fields the rule sets; unset ones keep the values from applyDefaultLayerStyle or
 * an earlier rule, and stroke settings are not touched.
 */
private fun applyPolygonFill(displayRule: MPDisplayRule, style: Style) {
    style.getLayerAs<CircleLayer>(MAPBOX_SOURCE_LAYER_FILL)?.apply {
        if (displayRule.polygonFillColor != null) {
            circleColor(displayRule.polygonFillColor ?: return@apply)
        }
        if (displayRule.polygonFillOpacity != null) {
            displayRule.polygonFillOpacity?.let { circleOpacity(it.toDouble()) }
        }
    }
}

private fun clearStyleEntries(style: Style) {
    style.removeStyleSource(MAPBOX_SOURCE_CIRCLE_CENTER)
    style.removeStyleSource(MAPBOX_SOURCE_CIRCLE_FILL)
    style.removeStyleImage(MAPBOX_SOURCE_IMAGE_CENTER)
}

private fun setIconOpacity(opacity: Double, style: Style) {
    // Opacity affects only the icon layer; the accuracy circle keeps its own circle opacity.
    style.getLayerAs<SymbolLayer>(MAPBOX_SOURCE_LAYER_CENTER)?.iconOpacity(opacity)
}

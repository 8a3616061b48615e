// Stand-in for the Mapbox Maps SDK's view annotations (com.mapbox.maps.viewannotation): keeps each view with its options, as a child of the map view in its own size.
package com.mapbox.maps.viewannotation

import android.view.View
import android.widget.FrameLayout
import com.mapbox.geojson.Geometry
import com.mapbox.maps.MapView
import com.mapbox.maps.ViewAnnotationAnchorConfig
import com.mapbox.maps.ViewAnnotationOptions

class ViewAnnotationManager internal constructor(private val mapView: MapView) {

    private val annotations = LinkedHashMap<View, ViewAnnotationOptions>()

    fun addViewAnnotation(view: View, options: ViewAnnotationOptions) {
        annotations[view] = options
        // Adds the view at its own size without placing it; the real manager keeps each view
        // positioned over its geometry as the camera moves.
        mapView.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))
    }

    fun removeViewAnnotation(view: View): Boolean {
        annotations.remove(view) ?: return false
        mapView.removeView(view)
        return true
    }

    fun getViewAnnotationOptions(view: View): ViewAnnotationOptions? = annotations[view]
}

fun viewAnnotationOptions(block: ViewAnnotationOptions.Builder.() -> Unit): ViewAnnotationOptions =
    ViewAnnotationOptions.Builder().apply(block).build()

fun ViewAnnotationOptions.Builder.geometry(geometry: Geometry) {
    this.geometry = geometry
}

fun ViewAnnotationOptions.Builder.annotationAnchor(block: ViewAnnotationAnchorConfig.Builder.() -> Unit) {
    variableAnchors.add(ViewAnnotationAnchorConfig.Builder().apply(block).build())
}

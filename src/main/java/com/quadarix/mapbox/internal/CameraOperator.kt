/*
 * Implements the shared camera interface on a Mapbox map by turning library positions, points and
 * bounds into Mapbox CameraOptions, then applying them at once with setCamera or animated with
 * flyTo. Every move or animate request adds the current padding from mapProvider, and each zoom
 * passed in is lowered by one before Mapbox sees it. Bounds requests let Mapbox work out the
 * center and zoom through cameraForCoordinateBounds, using the provider padding plus any extra the
 * caller gives. The size getters report the view in density-independent units.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.CameraOptions
import com.mapbox.maps.EdgeInsets
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.plugin.animation.MapAnimationOptions
import com.mapbox.maps.plugin.animation.flyTo
import com.quadarix.core.MPIProjection
import com.quadarix.core.models.MPCameraEventListener
import com.quadarix.core.models.MPCameraPosition
import com.quadarix.core.models.MPICameraOperator
import com.quadarix.core.models.MPLatLng
import com.quadarix.core.models.MPLatLngBounds
import com.quadarix.mapbox.MPProjection
import com.quadarix.mapbox.converters.internal.CameraStateConverter
import com.quadarix.mapbox.converters.toCoordinateBounds
import com.quadarix.mapbox.converters.toPoint

/**
 * The provider's padding is read on each call, so a change to it affects the next camera request
 * without rebuilding this operator.
 */
internal class CameraOperator(
    private val mapboxMap: MapboxMap,
    private val mapView: MapView,
    private val mapProvider: MapProvider
) : MPICameraOperator {

    /**
     * A new projection wrapping the live map and view is built on every call.
     */
    override fun getProjection(): MPIProjection {
        return MPProjection(mapboxMap, mapView)
    }

    /**
     * Reflects the camera at the moment of the call, converted from the Mapbox camera state.
     */
    override fun getCameraPosition(): MPCameraPosition {
        val cameraState = mapboxMap.cameraState
        return CameraStateConverter.toMPCameraPosition(cameraState)
    }

    /**
     * Declared nullable but never returns null here; before the view is measured it returns 0.
     */
    override fun getMapViewWidth(): Int? {
        return computeMapViewWidth()
    }

    override fun getMapViewHeight(): Int? {
        return computeMapViewHeight()
    }

    /**
     * A null position is ignored. Zoom is lowered by one, so 16 from the caller becomes 15 in
     * Mapbox; tilt goes to pitch.
     */
    override fun moveCamera(cameraPosition: MPCameraPosition?) {
        if (cameraPosition == null) {
            return
        }
        val options = CameraOptions.Builder()
            .center(cameraPosition.target.toPoint())
            .zoom(cameraPosition.zoom.toDouble() - 1)
            .bearing(cameraPosition.bearing.toDouble())
            .pitch(cameraPosition.tilt.toDouble())
            .padding(mapProvider.padding)
            .build()
        mapboxMap.setCamera(options)
    }

    /**
     * A null latLng leaves the center out of the options, so only zoom and padding are set.
     */
    override fun moveCamera(latLng: MPLatLng?, zoom: Float) {
        val options = CameraOptions.Builder()
            .center(latLng?.toPoint())
            .zoom(zoom.toDouble() - 1)
            .padding(mapProvider.padding)
            .build()
        mapboxMap.setCamera(options)
    }

    /**
     * Only center and padding are set, so zoom, bearing and pitch are not part of the request.
     */
    override fun moveCamera(latLng: MPLatLng?) {
        val options = CameraOptions.Builder()
            .center(latLng?.toPoint())
            .padding(mapProvider.padding)
            .build()
        mapboxMap.setCamera(options)
    }

    /**
     * Same options as the instant move, but flyTo animates with Mapbox's default animation
     * options.
     */
    override fun animateCamera(latLng: MPLatLng?) {
        val options = CameraOptions.Builder()
            .center(latLng?.toPoint())
            .padding(mapProvider.padding)
            .build()
        mapboxMap.flyTo(options)
    }

    override fun animateCamera(latLng: MPLatLng?, zoom: Float) {
        val options = CameraOptions.Builder()
            .center(latLng?.toPoint())
            .zoom(zoom.toDouble() - 1)
            .padding(mapProvider.padding)
            .build()
        mapboxMap.flyTo(options)
    }

    /**
     * The listener, which may be null, is wrapped and handed to flyTo as its animator listener; no
     * animation options are given.
     */
    override fun animateCamera(latLng: MPLatLng?, cameraEventListener: MPCameraEventListener?) {
        val options = CameraOptions.Builder()
            .center(latLng?.toPoint())
            .padding(mapProvider.padding)
            .build()
        mapboxMap.flyTo(options, null, CameraEventFlyToListener(cameraEventListener))
    }

    /**
     * The duration in milliseconds is widened to Long for MapAnimationOptions, so 500 becomes
     * 500L.
     */
    override fun animateCamera(latLng: MPLatLng?, duration: Int, cameraEventListener: MPCameraEventListener?) {
        val options = CameraOptions.Builder()
            .center(latLng?.toPoint())
            .padding(mapProvider.padding)
            .build()
        mapboxMap.flyTo(options, MapAnimationOptions.Builder().duration(duration.toLong()).build(), DurationCameraEventFlyToListener(cameraEventListener))
    }

    override fun animateCamera(cameraPosition: MPCameraPosition?) {
        if (cameraPosition == null) {
            return
        }
        val options = CameraOptions.Builder()
            .center(cameraPosition.target.toPoint())
            .zoom(cameraPosition.zoom.toDouble() - 1)
            .bearing(cameraPosition.bearing.toDouble())
            .pitch(cameraPosition.tilt.toDouble())
            .padding(mapProvider.padding)
            .build()
        mapboxMap.flyTo(options)
    }

    /**
     * Animated form of the full-position move; zoom is likewise lowered by one.
     */
    override fun animateCamera(cameraPosition: MPCameraPosition?, cameraEventListener: MPCameraEventListener?) {
        if (cameraPosition == null) {
            return
        }

        val options = CameraOptions.Builder()
            .center(cameraPosition.target.toPoint())
            .zoom(cameraPosition.zoom.toDouble() - 1)
            .bearing(cameraPosition.bearing.toDouble())
            .pitch(cameraPosition.tilt.toDouble())
            .padding(mapProvider.padding)
            .build()
        mapboxMap.flyTo(options, null, PositionCameraEventFlyToListener(cameraEventListener))
    }

    /**
     * Combines the full-position options with an explicit duration and a listener adapter.
     */
    override fun animateCamera(cameraPosition: MPCameraPosition?, duration: Int, cameraEventListener: MPCameraEventListener?) {
        if (cameraPosition == null) {
            return
        }
        val options = CameraOptions.Builder()
            .center(cameraPosition.target.toPoint())
            .zoom(cameraPosition.zoom.toDouble() - 1)
            .bearing(cameraPosition.bearing.toDouble())
            .pitch(cameraPosition.tilt.toDouble())
            .padding(mapProvider.padding)
            .build()
        mapboxMap.flyTo(options, MapAnimationOptions.Builder().duration(duration.toLong()).build(), PositionDurationCameraEventFlyToListener(cameraEventListener))
    }

    /**
     * With provider insets of 40 on top and 0 elsewhere and padding 20, the bounds are fitted
     * inside insets of 60 on top and 20 on each other side.
     */
    override fun moveCamera(mpLatLngBounds: MPLatLngBounds?, padding: Int) {
        if (mpLatLngBounds == null) {
            return
        }
        val options = mapboxMap.cameraForCoordinateBounds(mpLatLngBounds.toCoordinateBounds(), padInsets(mapProvider.padding, padding.toDouble()))
        mapboxMap.setCamera(options)
    }

    /**
     * Pads so a width by height box is centred on the screen; the screen size comes from display
     * metrics, not from the map view.
     */
    override fun moveCamera(mpLatLngBounds: MPLatLngBounds?, width: Int, height: Int, padding: Int) {
        if (mpLatLngBounds == null) {
            return
        }
        val metrics = mapView.context.resources.displayMetrics
        // Integer division happens before conversion: screen 1080, width 601, padding 20 gives 479
        // / 2 + 20 = 259.
        val padWidth = ((metrics.widthPixels - width) / 2 + padding).toDouble()
        val padHeight = ((metrics.heightPixels - height) / 2 + padding).toDouble()
        // The centring padding is added on top of the provider padding on each side, top and
        // bottom using padHeight and left and right using padWidth.
        val options = mapboxMap.cameraForCoordinateBounds(
            mpLatLngBounds.toCoordinateBounds(),
            EdgeInsets(
                mapProvider.padding.top + padHeight,
                mapProvider.padding.left + padWidth,
                mapProvider.padding.bottom + padHeight,
                mapProvider.padding.right + padWidth
            )
        )
        mapboxMap.setCamera(options)
    }

    /**
     * Animated form of the bounds move, using default animation options and no listener.
     */
    override fun animateCamera(mpLatLngBounds: MPLatLngBounds?, padding: Int) {
        if (mpLatLngBounds == null) {
            return
        }
        val options = mapboxMap.cameraForCoordinateBounds(mpLatLngBounds.toCoordinateBounds(), padInsets(mapProvider.padding, padding.toDouble()))
        mapboxMap.flyTo(options)
    }

    override fun animateCamera(mpLatLngBounds: MPLatLngBounds?, padding: Int, cameraEventListener: MPCameraEventListener?) {
        if (mpLatLngBounds == null) {
            return
        }
        val options = mapboxMap.cameraForCoordinateBounds(mpLatLngBounds.toCoordinateBounds(), padInsets(mapProvider.padding, padding.toDouble()))
        mapboxMap.flyTo(options, null, BoundsCameraEventFlyToListener(cameraEventListener))
    }

    /**
     * Note the argument order here: duration comes before padding.
     */
    override fun animateCamera(mpLatLngBounds: MPLatLngBounds?, duration: Int, padding: Int, cameraEventListener: MPCameraEventListener?) {
        if (mpLatLngBounds == null) {
            return
        }

        val options = mapboxMap.cameraForCoordinateBounds(mpLatLngBounds.toCoordinateBounds(), padInsets(mapProvider.padding, padding.toDouble()))
        mapboxMap.flyTo(options, MapAnimationOptions.Builder().duration(duration.toLong()).build(), BoundsDurationCameraEventFlyToListener(cameraEventListener))
    }

    // Adds the same padding to every side of the given insets
    private fun padInsets(edgeInsets: EdgeInsets, padding: Double): EdgeInsets {
        // Provider insets of 10 on top with padding 16 give 26 on top.
        return EdgeInsets(
            edgeInsets.top + padding,
            edgeInsets.left + padding,
            edgeInsets.bottom + padding,
            edgeInsets.right + padding
        )
    }

    /**
     * Measured pixel width divided by density, then truncated: 1080 px at density 2.75 is 392.7,
     * returned as 392.
     */
    fun computeMapViewWidth(): Int {
        return (mapView.measuredWidth / mapView.context.resources.displayMetrics.density).toInt()
    }

    fun computeMapViewHeight(): Int {
        return (mapView.measuredHeight / mapView.context.resources.displayMetrics.density).toInt()
    }
}

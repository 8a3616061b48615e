/*
 * Draws a route on a Mapbox map as two line layers fed by two GeoJSON sources: a static background
 * line holding every point and a foreground line that a ValueAnimator grows from start to end.
 * apply() stores colours and timing, makes sure the sources and layers exist, fills the static
 * source and starts the animator. Each animator frame computes the partial line on the IO
 * dispatcher and writes it to the animated source on the main dispatcher. clear() stops the
 * animator and empties both sources, and moveCamera() fits the camera to a point list with a
 * bearing chosen by fit mode and an optional zoom cap.
 */
package com.quadarix.mapbox.internal

import android.animation.ValueAnimator
import android.animation.ValueAnimator.AnimatorUpdateListener
import android.graphics.Color
import android.view.animation.AccelerateDecelerateInterpolator
import com.mapbox.geojson.Feature
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.CoordinateBounds
import com.mapbox.maps.EdgeInsets
import com.mapbox.maps.LayerPosition
import com.mapbox.maps.extension.style.layers.addPersistentLayer
import com.mapbox.maps.extension.style.layers.generated.LineLayer
import com.mapbox.maps.extension.style.layers.generated.lineLayer
import com.mapbox.maps.extension.style.layers.getLayer
import com.mapbox.maps.extension.style.layers.getLayerAs
import com.mapbox.maps.extension.style.layers.properties.generated.LineCap
import com.mapbox.maps.extension.style.layers.properties.generated.LineJoin
import com.mapbox.maps.extension.style.layers.properties.generated.Visibility
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource
import com.mapbox.maps.extension.style.sources.getSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import com.mapbox.maps.plugin.animation.MapAnimationOptions
import com.mapbox.maps.plugin.animation.flyTo
import com.quadarix.core.MPCameraViewFitMode
import com.quadarix.core.MPFastSphericalUtils
import com.quadarix.core.MPIRouteRenderer
import com.quadarix.core.MPPoint
import com.quadarix.core.MPStopModel
import com.quadarix.core.QuadaRix
import com.quadarix.mapbox.converters.toPoint
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.pow

/**
 * All map access goes through mMap, whose style or map may be null; the style and camera calls are
 * then skipped. Frame computation runs on mIoDispatcher and map writes on mMainDispatcher, which
 * default to the standard IO and Main dispatchers.
 */
class RouteRenderer(private val mMap: MapProvider,
                    private val mIoDispatcher: CoroutineDispatcher = Dispatchers.IO,
                    private val mMainDispatcher: CoroutineDispatcher = Dispatchers.Main,
) :
    MPIRouteRenderer,
    AnimatorUpdateListener {
    /**
     * Route last given to apply(); each animation frame copies it into a new list before measuring
     * it.
     */
    private var routePoints: List<MPPoint> = ArrayList()
    private var primaryColor: Int = Color.BLUE
    private var secondaryColor: Int = Color.MAGENTA
    private var animated: Boolean = true
    /**
     * One animator is reused by every apply() call, which resets its duration, interpolator,
     * repeat settings and listener before each start; clear() cancels it.
     */
    private var animator: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)
    private var routeWidth: Int = 0
    /**
     * Milliseconds, passed straight to the animator's duration.
     */
    private var animationDuration: Long = 1000
    private var markerClickListener: MPIRouteRenderer.MPOnRouteMarkerClickedListener? = null


    override fun apply(
        points: List<MPPoint>,
        primaryColor: Int,
        secondaryColor: Int,
        bgWidth: Int,
        fgWidth: Int,
        animated: Boolean,
        repeat: Boolean,
        animationDuration: Long,
        startViewModel: MPStopModel?,
        endViewModel: MPStopModel?,
        stopIcons: MutableList<MPStopModel>?
    ) {
        // Settings are stored before updateRouteLayers(), which reads primaryColor and
        // secondaryColor from these fields.
        routePoints = points
        this.primaryColor = primaryColor
        this.secondaryColor = secondaryColor
        this.animated = animated
        this.animationDuration = animationDuration

        updateRouteLayers()
        // Widths are set after updateRouteLayers() so they replace the 8.0 and 5.0 widths a newly
        // created layer starts with.
        mMap.style?.getLayerAs<LineLayer>("staticRouteLayer")?.lineWidth(bgWidth.toDouble())
        mMap.style?.getLayerAs<LineLayer>("animatedRouteLayer")?.lineWidth(fgWidth.toDouble())

        val linePoints = mutableListOf<Point>()
        val mappedPoints = points.map { it.latLng }.map { it.toPoint() }
        linePoints.addAll(mappedPoints)

        // The static source receives the full line at once; only the animated source is redrawn
        // frame by frame.
        val geoJsonSource =
            mMap.style?.getSource("ROUTE_STATIC_POLYLINE_GEOJSON_SOURCE") as GeoJsonSource?
        geoJsonSource?.feature(Feature.fromGeometry(LineString.fromLngLats(linePoints)))
        mMap.addRouteMarkers(startViewModel, endViewModel, stopIcons)
        if (this.animated) {
            routeWidth = fgWidth
            animator.duration = this.animationDuration
            animator.interpolator = AccelerateDecelerateInterpolator()
            // Removing before adding keeps this listener registered once even when apply() runs
            // several times, so each frame is computed once.
            animator.removeUpdateListener(this)
            animator.addUpdateListener(this)
            // With repeat the line regrows from empty on every cycle; otherwise it runs once and
            // ends at the full route. When animated is false the animated source keeps whatever it
            // last held.
            if (repeat) {
                animator.repeatMode = ValueAnimator.RESTART
                animator.repeatCount = ValueAnimator.INFINITE
            } else {
                animator.repeatCount = 0
            }
            // ValueAnimator must be started on a thread with a Looper, so the start is posted to
            // the main dispatcher.
            CoroutineScope(mMainDispatcher).launch {
                animator.start()
            }
        }
    }

    /**
     * Creates the two sources and layers on first use and only recolours them afterwards, so
     * apply() can call it on every update. Does nothing while the style is null.
     */
    private fun updateRouteLayers() {
        mMap.style?.let { style ->
            //Add static route layer
            if (style.getSource("ROUTE_STATIC_POLYLINE_GEOJSON_SOURCE") == null) {
                style.addSource(geoJsonSource("ROUTE_STATIC_POLYLINE_GEOJSON_SOURCE"))
            }

            // Both branches end with the static layer drawn in the current primary colour. Join
            // and cap are set only when the layer is first created; apply() sets the widths.
            if(style.getLayer("staticRouteLayer") == null) {
                val staticRouteLayer = lineLayer("staticRouteLayer", "ROUTE_STATIC_POLYLINE_GEOJSON_SOURCE") {
                    lineColor(primaryColor)
                    lineWidth(8.0)
                    lineJoin(LineJoin.ROUND)
                    lineCap(LineCap.ROUND)
                }
                //Position the route layer above the flat label layer
                style.addPersistentLayer(staticRouteLayer, LayerPosition("flatLabelLayer", null, null))
            } else {
                val layer = style.getLayer("staticRouteLayer") as LineLayer?
                layer?.lineColor(primaryColor)
            }

            //Add animated route layer
            if (style.getSource("ROUTE_ANIMATED_POLYLINE_GEOJSON_SOURCE") == null) {
                style.addSource(geoJsonSource("ROUTE_ANIMATED_POLYLINE_GEOJSON_SOURCE"))
            }
            if(style.getLayer("animatedRouteLayer") == null) {
                val animRouteLayer = lineLayer("animatedRouteLayer", "ROUTE_ANIMATED_POLYLINE_GEOJSON_SOURCE") {
                    lineColor(secondaryColor)
                    lineWidth(5.0)
                    lineJoin(LineJoin.ROUND)
                    lineCap(LineCap.ROUND)
                    visibility(Visibility.VISIBLE)
                }
                //Position the animated route layer above the static route layer
                style.addPersistentLayer(animRouteLayer, LayerPosition("staticRouteLayer", null, null))
            } else {
                val layer = style.getLayer("animatedRouteLayer") as LineLayer?
                layer?.lineColor(secondaryColor)
                // Restores visibility after clear() has hidden this layer.
                layer?.visibility(Visibility.VISIBLE)
            }
        }
    }

    /**
     * Listeners are removed before cancel(), so this animator sends no further frames to
     * onAnimationUpdate. Emptying the sources removes both lines while the static layer stays
     * visible with no data; the three nulls remove the start, end and stop markers.
     */
    override fun clear() {
        animator.removeAllUpdateListeners()
        animator.cancel()
        mMap.style?.getSourceAs<GeoJsonSource>("ROUTE_ANIMATED_POLYLINE_GEOJSON_SOURCE")
            ?.data("")
        mMap.style?.getSourceAs<GeoJsonSource>("ROUTE_STATIC_POLYLINE_GEOJSON_SOURCE")
            ?.data("")
        mMap.style?.getLayerAs<LineLayer>("animatedRouteLayer")
            ?.visibility(Visibility.NONE)
        mMap.addRouteMarkers(null, null, null)
    }

    /**
     * Fits the camera around all given points with a bearing picked by fitMode. The move is
     * asynchronous: cameraForCoordinates delivers the position through a callback, which then
     * either flies or jumps.
     */
    override fun moveCamera(
        points: MutableList<MPPoint>,
        animate: Boolean,
        durationMs: Int,
        tilt: Float,
        fitMode: MPCameraViewFitMode,
        top: Int,
        bottom: Int,
        start: Int,
        end: Int
    ) {
        val mapboxPoints = mutableListOf<Point>()
        points.forEach {
            mapboxPoints.add(Point.fromLngLat(it.lng, it.lat))
        }

        val bounds =
            boundsOf(mapboxPoints)

        //compute bearing
        var bearing = mMap.map?.cameraState?.bearing

        // With one point or none the fit mode is skipped and the current camera bearing, null when
        // the map is absent, is kept, so even NONE moves the camera in that case.
        if (points.size > 1) {
            val util = MPFastSphericalUtils((points.first()).lat)
            val startPoint = points.first()
            var firstStepPoint = points[1]
            val endPoint = points.last()

            // Takes the first point farther than 1 from the start as measured by util.distance, so
            // points lying on top of the start don't decide the bearing; if none is that far, the
            // second point stays the target.
            for (point in points) {
                if (util.distance(startPoint.latLng, point.latLng) > 1) {
                    firstStepPoint = point
                    break
                }
            }

            when (fitMode) {
                MPCameraViewFitMode.FIRST_STEP_ALIGNED -> {
                    bearing = util.bearing(startPoint.latLng, firstStepPoint.latLng)
                }
                MPCameraViewFitMode.START_TO_END_ALIGNED -> {
                    bearing = util.bearing(startPoint.latLng, endPoint.latLng)
                }
                MPCameraViewFitMode.NORTH_ALIGNED -> {
                    bearing = 0.0
                }
                MPCameraViewFitMode.NONE -> {
                    // NONE leaves the camera untouched for routes with two or more points.
                    return
                }
            }
        }

        // EdgeInsets takes top, left, bottom, right, so start maps to left and end to right.
        val insets = EdgeInsets(top.toDouble(), start.toDouble(), bottom.toDouble(), end.toDouble())

        //Apply max zoom limit if any
        val zoomLimit = QuadaRix.getSolution()?.config?.automatedZoomLimit

        mMap.map?.let {
            // The zoom cap is applied by resizing the bounds handed to Mapbox rather than by a max
            // zoom setting.
            val coordinates = corners(bounds.getZoomAdjustedBounds(zoomLimit, mMap.mapView.height, mMap.mapView.width, mMap.mapView.context.resources.displayMetrics.density))
            val cameraOptions = CameraOptions.Builder().bearing(bearing).build()
            // The two nulls leave the maximum zoom and screen offset of the fit unset.
            it.cameraForCoordinates(coordinates, cameraOptions, insets, null, null) { cameraPosition ->
                if (animate) {
                    mMap.map?.flyTo(cameraPosition,
                        MapAnimationOptions.Builder().duration(durationMs.toLong()).build()
                    )
                } else {
                    mMap.map?.setCamera(cameraPosition)
                }
            }
        }
    }

    /**
     * Returns the bounds unchanged when there is no positive limit or the estimated fitting zoom
     * is below it. Otherwise returns a rectangle around the same centre sized for one level below
     * the limit. Example: limit 18 and estimated zoom 19.5 give bounds sized for zoom 17.
     */
    fun CoordinateBounds.getZoomAdjustedBounds(maxZoom: Double?, mapViewHeight : Int, mapViewWidth : Int, density : Float) : CoordinateBounds {

        if (maxZoom == null || maxZoom <= 0) {
            return this
        }

        val zoomAdjustedTileSize = 512
        // Pixel sizes are divided by density so the estimate works in density-independent units.
        val rawZoom = computeZoomLevel(this, (mapViewHeight / density).toInt(), (mapViewWidth / density).toInt())
        val compensatedZoom = maxZoom - 1
        if (rawZoom < maxZoom) {
            return this
        }

        return boundsAtZoom(this, compensatedZoom, (mapViewHeight / density).toInt(), (mapViewWidth / density).toInt(), zoomAdjustedTileSize)
    }


    /**
     * Runs once per animator frame; the walk over the route runs on mIoDispatcher and only the
     * source update returns to mMainDispatcher.
     */
    override fun onAnimationUpdate(animation: ValueAnimator) {
        CoroutineScope(mIoDispatcher)
            .launch {
                val routeFraction: Float = (animation.animatedValue as Float)
                val routePoints = ArrayList(this@RouteRenderer.routePoints)

                //get length of full route
                var fullRouteLength = 0.0
                var lastPoint: MPPoint? = null
                for (point in routePoints) {
                    lastPoint?.let {
                        fullRouteLength += it.distanceTo(point)
                    }
                    lastPoint = point
                }
                // Example: segments of 100 and 50 give a full length of 150; at fraction 0.8 the
                // target is 120.
                val stepLengthToDraw = routeFraction * fullRouteLength

                //calculate path to draw
                val pointList = mutableListOf<Point>()
                var distToPrevPoint = 0.0

                val lineLength = stepLengthToDraw

                // The first point is always added. Each later point is kept while the running
                // length stays within the target; the first segment that passes it adds one cut
                // point and ends the walk. At fraction 1.0 every point is added without measuring.
                // In the example, index 1 reaches 100 and is kept, index 2 reaches 150 > 120, so
                // the cut lies 20 along the segment from the second point.
                for ((index, location) in routePoints.withIndex()) {
                    if (index != 0 && routeFraction != 1.0f) {
                        val prevPoint = routePoints[index - 1]
                        val length = prevPoint.distanceTo(location) + distToPrevPoint
                        if (length > lineLength) {
                            // The cut point starts at the previous point and moves lineLength -
                            // distToPrevPoint along the bearing towards the current point; the
                            // current point itself is not added.
                            val p1 = Point.fromLngLat(
                                prevPoint.lng,
                                prevPoint.lat
                            )
                            //compute breakpoint between points
                            pointList.add(computeOffset(p1, lineLength - distToPrevPoint, prevPoint.angleBetween(location)))
                            break
                        }
                        pointList.add(
                            Point.fromLngLat(
                                location.lng,
                                location.lat
                            )
                        )
                        distToPrevPoint = length
                    } else {
                        pointList.add(
                            Point.fromLngLat(
                                location.lng,
                                location.lat
                            )
                        )
                    }
                }
                //Send to main
                withContext(mMainDispatcher) {
                    // If the source can't be found, for example while the style is null, the frame
                    // is dropped.
                    val geoJsonSource =
                        mMap.style?.getSourceAs<GeoJsonSource>("ROUTE_ANIMATED_POLYLINE_GEOJSON_SOURCE")
                    if (geoJsonSource != null) {
                        geoJsonSource.feature(Feature.fromGeometry(LineString.fromLngLats(pointList)))
                    }
                }
            }
    }

    /**
     * Sends a fixed tag to the listener; with no listener set, nothing happens.
     */
    fun onEndMarkerClick() {
        markerClickListener?.onRouteMarkerClicked("END_MARKER")
    }

    fun onStartMarkerClick() {
        markerClickListener?.onRouteMarkerClicked("START_MARKER")
    }

    override fun setOnRouteMarkerClickedListener(listener: MPIRouteRenderer.MPOnRouteMarkerClickedListener?) {
        markerClickListener = listener
    }

    override fun setRouteStops(stops: MutableList<MPStopModel>) {
        // Redraws markers with only these stops, passing null for start and end.
        mMap.addRouteMarkers(null, null, stops)
    }

    fun stopClicked(feature: Feature?) {
        // Uses the feature's numeric legIndex property, truncated to Int, as the stop index; a
        // null feature or a missing property sends nothing.
        feature?.getNumberProperty("legIndex")?.let { stopIndex ->
            markerClickListener?.onStopClicked(stopIndex.toInt())
        }
    }

    /**
     * Moves dist along heading head, in degrees, on a sphere with the destination-point formula.
     * Here lon holds the start latitude and lat the start longitude, both in radians; dist divided
     * by 6378137.0 gives the angular distance in radians, so dist must use the unit of that
     * radius.
     */
    private fun computeOffset(from: Point, dist: Double, head: Double): Point {
        val d = dist / 6378137.0
        val h = Math.toRadians(head)
        val lon = Math.toRadians(from.latitude())
        val lat = Math.toRadians(from.longitude())
        val cosd = Math.cos(d)
        val sind = Math.sin(d)
        val sinFromLon = Math.sin(lon)
        val cosFromLon = Math.cos(lon)
        val a = sind * cosFromLon
        val b = cosd * sinFromLon + a * Math.cos(h)
        val newLon: Double = lat + atan2(a * Math.sin(h), cosd - sinFromLon * b)
        var newLat = Math.asin(b)

        // newLon and newLat are radians and are converted back to degrees, passed in longitude,
        // latitude order.
        return Point.fromLngLat(Math.toDegrees(newLon), Math.toDegrees(newLat))
    }

    //Build bounds from point list
    private fun boundsOf(pointList: MutableList<Point>): CoordinateBounds {
        // Starting at opposite infinities lets the first point set every bound; an empty list
        // leaves the infinities in place.
        var minLatitude = Double.POSITIVE_INFINITY
        var minLongitude = Double.POSITIVE_INFINITY
        var maxLatitude = Double.NEGATIVE_INFINITY
        var maxLongitude = Double.NEGATIVE_INFINITY

        for (point in pointList) {
            minLatitude = minLatitude.coerceAtMost(point.latitude())
            minLongitude = minLongitude.coerceAtMost(point.longitude())
            maxLatitude = maxLatitude.coerceAtLeast(point.latitude())
            maxLongitude = maxLongitude.coerceAtLeast(point.longitude())
        }

        return CoordinateBounds(
            Point.fromLngLat(minLongitude, minLatitude),
            Point.fromLngLat(maxLongitude, maxLatitude)
        )
    }

    //Estimates the zoom level at which the bounds fit the given view size
    private fun computeZoomLevel(bounds: CoordinateBounds, mapViewHeight: Int, mapViewWidth: Int) : Double {
        val latitudeExtent = bounds.northeast.latitude() - bounds.southwest.latitude()
        val longitudeExtent = bounds.northeast.longitude() - bounds.southwest.longitude()
        val echTileSize = 512
        // Each axis takes log2 of view size times 360, divided by extent and by the 512 tile size,
        // and the smaller result fits both; latitude also divides by the cosine of the centre
        // latitude. Example: width 400 and longitude extent 0.01 give 400*360/0.01/512 = 28125,
        // log2 about 14.78. A zero extent yields infinity, so that axis never limits.
        val latitudeZoom = log2(mapViewHeight * 360 / latitudeExtent / echTileSize / cos(Math.toRadians(bounds.center().latitude())))
        val longitudeZoom = log2(mapViewWidth * 360 / longitudeExtent / echTileSize)

        return min(latitudeZoom, longitudeZoom)
    }

    //Helper method to calculate new bounds around the center of the given bounds at a zoom level
    private fun boundsAtZoom(bounds: CoordinateBounds, maxZoom: Double, mapViewHeight: Int, mapViewWidth: Int, tileSize: Int = 512) : CoordinateBounds {
        val center = bounds.center()
        val ws = 2.0.pow(maxZoom)
        val wo = (tileSize * ws)
        val worldRadius = 40075016.68557849

        // worldRadius cancels out, so deltaX is width*360/(2*tileSize*2^zoom) degrees either side
        // of the centre. Example: width 400, zoom 17 and tile 512 give 72000/67108864, about
        // 0.00107 degrees. deltaY is the same for height, scaled by the cosine of the centre
        // latitude.
        val deltaX = mapViewWidth * (worldRadius / wo) / worldRadius * 360 / 2
        val deltaY = mapViewHeight * (cos(Math.toRadians(center.latitude())) * worldRadius / wo) / worldRadius * 360 / 2

        val southwest = Point.fromLngLat(center.longitude() - deltaX, center.latitude() - deltaY)
        val northeast = Point.fromLngLat(center.longitude() + deltaX, center.latitude() + deltaY)

        return CoordinateBounds(southwest, northeast)
    }

    //Corner points of the bounds, southwest first
    private fun corners(bounds: CoordinateBounds): List<Point> {
        // Two opposite corners are enough for cameraForCoordinates to enclose the whole rectangle.
        val southWest = bounds.southwest
        val northEast = bounds.northeast
        return listOf(southWest, northEast)
    }
}

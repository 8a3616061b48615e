// Stand-in for the Mapbox Maps SDK's MapboxMap (com.mapbox.maps): the style, a camera that camera calls change, a flat Web Mercator projection, events, and queries answered from the features the sources hold; it draws nothing.
package com.mapbox.maps

import android.os.Handler
import android.os.Looper
import com.google.gson.JsonObject
import com.mapbox.bindgen.Expected
import com.mapbox.common.Cancelable
import com.mapbox.geojson.Geometry
import com.mapbox.geojson.LineString
import com.mapbox.geojson.MultiLineString
import com.mapbox.geojson.MultiPoint
import com.mapbox.geojson.MultiPolygon
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.plugin.animation.CameraAnimationsPlugin
import com.mapbox.maps.plugin.gestures.OnMapClickListener
import com.mapbox.maps.plugin.gestures.OnMoveListener
import com.mapbox.turf.TurfJoins
import com.mapbox.turf.TurfMisc
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.tan

class MapboxMap internal constructor(private val view: MapView) {

    private var loadedStyle: Style? = null
    private val styleCallbacks = mutableListOf<Style.OnStyleLoaded>()
    private var maxZoom = 22.0
    private val cameraChanged = mutableListOf<(CameraChanged) -> Unit>()
    private val sourceDataLoaded = mutableListOf<(SourceDataLoaded) -> Unit>()
    private val styleImageRemoveUnused = mutableListOf<(StyleImageRemoveUnused) -> Unit>()
    private val main = Handler(Looper.getMainLooper())
    internal val camera = CameraAnimationsPlugin(this)
    internal val clickListeners = mutableListOf<OnMapClickListener>()
    internal val moveListeners = mutableListOf<OnMoveListener>()

    var cameraState = CameraState(Point.fromLngLat(0.0, 0.0), EdgeInsets(0.0, 0.0, 0.0, 0.0), 0.0, 0.0, 0.0)
        private set

    /** The loaded style, null while a style loads. */
    @get:JvmName("style")
    val style: Style?
        get() = loadedStyle

    init {
        loadStyle(STANDARD, null)
    }

    fun getStyle(): Style? = loadedStyle

    /** Calls back with the loaded style, at once or when the loading style has loaded. */
    fun getStyle(onStyleLoaded: Style.OnStyleLoaded) {
        loadedStyle?.let { onStyleLoaded.onStyleLoaded(it) } ?: styleCallbacks.add(onStyleLoaded)
    }

    /** Loads on the main looper, as the map loads styles in the background. */
    fun loadStyle(styleUri: String, onStyleLoaded: Style.OnStyleLoaded?) {
        val style = Style(styleUri, this)
        loadedStyle = null
        main.post {
            loadedStyle = style
            onStyleLoaded?.onStyleLoaded(style)
            styleCallbacks.toList().also { styleCallbacks.clear() }.forEach { it.onStyleLoaded(style) }
        }
    }

    fun setCamera(options: CameraOptions) {
        val state = cameraState
        // Only zoom is clamped, to 0..maxZoom; the SDK also keeps the center within the camera
        // bounds and the pitch within its pitch limits.
        cameraState = CameraState(
            options.center ?: state.center,
            options.padding ?: state.padding,
            (options.zoom ?: state.zoom).coerceIn(0.0, maxZoom),
            options.bearing ?: state.bearing,
            options.pitch ?: state.pitch
        )
        cameraChanged.toList().forEach { it(CameraChanged(cameraState)) }
    }

    fun setBounds(options: CameraBoundsOptions) {
        options.maxZoom?.let { maxZoom = it }
        setCamera(CameraOptions.Builder().build())
    }

    @get:JvmName("bounds")
    val bounds: CameraBounds
        get() = getBounds()

    fun getBounds() = CameraBounds(maxZoom)

    fun subscribeCameraChanged(callback: (CameraChanged) -> Unit) = subscribe(cameraChanged, callback)

    fun subscribeSourceDataLoaded(callback: (SourceDataLoaded) -> Unit) = subscribe(sourceDataLoaded, callback)

    /** Kept; the stand-in draws nothing, so it never finds an image unused. */
    fun subscribeStyleImageRemoveUnused(callback: (StyleImageRemoveUnused) -> Unit) =
        subscribe(styleImageRemoveUnused, callback)

    private fun <T> subscribe(callbacks: MutableList<(T) -> Unit>, callback: (T) -> Unit): Cancelable {
        callbacks.add(callback)
        return Cancelable { callbacks.remove(callback) }
    }

    /** Told on the main looper after a source's data changed, as the map parses data in the background. */
    internal fun sourceDataChanged(sourceId: String, dataId: String?) {
        main.post { sourceDataLoaded.toList().forEach { it(SourceDataLoaded(sourceId, dataId, true)) } }
    }

    /**
     * Ignores pitch: the SDK projects through a tilted perspective camera, so its pixels differ
     * from these whenever pitch is above 0.
     */
    fun pixelForCoordinate(coordinate: Point): ScreenCoordinate {
        val state = cameraState
        val size = worldSize(state.zoom)
        val (x, y) = project(coordinate, size)
        val (cx, cy) = project(state.center, size)
        val (dx, dy) = rotate(x - cx, y - cy, state.bearing)
        val (sx, sy) = screenCenter()
        return ScreenCoordinate(sx + dx, sy + dy)
    }

    fun coordinateForPixel(pixel: ScreenCoordinate): Point {
        val state = cameraState
        val size = worldSize(state.zoom)
        val (cx, cy) = project(state.center, size)
        val (sx, sy) = screenCenter()
        val (dx, dy) = rotate(pixel.x - sx, pixel.y - sy, -state.bearing)
        return unproject(cx + dx, cy + dy, size)
    }

    fun cameraForCoordinateBounds(bounds: CoordinateBounds, padding: EdgeInsets): CameraOptions {
        val sw = bounds.southwest
        val ne = bounds.northeast
        val corners = listOf(sw, ne, Point.fromLngLat(sw.longitude(), ne.latitude()), Point.fromLngLat(ne.longitude(), sw.latitude()))
        return fit(corners, 0.0, padding, null)
    }

    fun cameraForCoordinates(
        coordinates: List<Point>,
        camera: CameraOptions,
        coordinatesPadding: EdgeInsets?,
        maxZoom: Double?,
        offset: ScreenCoordinate?,
        result: (CameraOptions) -> Unit
    ) {
        // Only the camera's bearing is used; offset and pitch are ignored, unlike the SDK, which
        // fits the points under the given pitch and offset.
        result(fit(coordinates, camera.bearing ?: 0.0, coordinatesPadding ?: EdgeInsets(0.0, 0.0, 0.0, 0.0), maxZoom))
    }

    /** The camera that shows every point inside the padded view, turned by the bearing. */
    private fun fit(points: List<Point>, bearing: Double, padding: EdgeInsets, maxZoom: Double?): CameraOptions {
        val size = worldSize(0.0)
        val turned = points.map { project(it, size).let { (x, y) -> rotate(x, y, bearing) } }
        val minX = turned.minOf { it.first }
        val maxX = turned.maxOf { it.first }
        val minY = turned.minOf { it.second }
        val maxY = turned.maxOf { it.second }
        val zoom = log2(min(
            (view.width - padding.left - padding.right) / (maxX - minX),
            (view.height - padding.top - padding.bottom) / (maxY - minY)
        ))
        val (x, y) = rotate((minX + maxX) / 2, (minY + maxY) / 2, -bearing)
        return CameraOptions.Builder()
            .center(unproject(x, y, size))
            .zoom(if (zoom.isNaN()) 0.0 else zoom.coerceIn(0.0, maxZoom ?: this.maxZoom))
            .bearing(bearing)
            .padding(padding)
            .build()
    }

    /**
     * The features of the queried layers' GeoJSON sources, top layer first, that pass the layer's
     * filter and the query's and lie under the point: polygons that contain it, points and lines
     * within [HIT_RADIUS] dp of it. Hidden layers and other sources give none.
     */
    fun queryRenderedFeatures(
        geometry: RenderedQueryGeometry,
        options: RenderedQueryOptions,
        callback: (Expected<String, List<QueriedRenderedFeature>>) -> Unit
    ): Cancelable {
        val style = loadedStyle
        if (style == null) {
            callback(Expected("The style is not loaded", null))
            return Cancelable { }
        }
        val pixel = geometry.screenCoordinate
        val at = coordinateForPixel(pixel)
        val found = style.layers.reversed()
            .filter { options.layerIds?.contains(it.layerId) ?: true }
            .filter { it.properties["visibility"] != "none" }
            .flatMap { layer ->
                val source = style.sources[layer.sourceId] as? GeoJsonSource ?: return@flatMap emptyList()
                source.features
                    .filter { passes(layer.properties["filter"], it.properties()) && passes(options.filter, it.properties()) }
                    .filter { hits(it.geometry(), at, pixel) }
                    .map { QueriedRenderedFeature(QueriedFeature(it, source.sourceId, null, null), listOf(layer.layerId)) }
            }
        // Calls back before returning; the SDK answers asynchronously, so its Cancelable can stop
        // a pending query, while this one does nothing.
        callback(Expected(null, found))
        return Cancelable { }
    }

    private fun passes(filter: Any?, properties: JsonObject?) =
        filter !is Expression || filter.evaluate(properties ?: JsonObject(), cameraState.zoom) == true

    private fun hits(geometry: Geometry?, at: Point, pixel: ScreenCoordinate): Boolean = when (geometry) {
        is Polygon -> TurfJoins.inside(at, geometry)
        is MultiPolygon -> TurfJoins.inside(at, geometry)
        is Point -> near(geometry, pixel)
        is MultiPoint -> geometry.coordinates().any { near(it, pixel) }
        is LineString -> nearLine(geometry.coordinates(), at, pixel)
        is MultiLineString -> geometry.coordinates().any { nearLine(it, at, pixel) }
        else -> false
    }

    private fun nearLine(line: List<Point>, at: Point, pixel: ScreenCoordinate) =
        line.size > 1 && near(TurfMisc.nearestPointOnLine(at, line).geometry() as Point, pixel)

    private fun near(point: Point, pixel: ScreenCoordinate): Boolean {
        val p = pixelForCoordinate(point)
        return hypot(p.x - pixel.x, p.y - pixel.y) <= HIT_RADIUS * density()
    }

    private fun density() = view.resources.displayMetrics.density.toDouble()

    /** Pixels across the whole world at a zoom: 512 density-independent pixels at zoom 0. */
    private fun worldSize(zoom: Double) = 512.0 * 2.0.pow(zoom) * density()

    /** The pixel the camera's center shows at: the middle of the view less its padding. */
    private fun screenCenter(): Pair<Double, Double> {
        val padding = cameraState.padding
        return Pair(
            padding.left + (view.width - padding.left - padding.right) / 2,
            padding.top + (view.height - padding.top - padding.bottom) / 2
        )
    }

    private fun project(point: Point, size: Double): Pair<Double, Double> {
        val latitude = Math.toRadians(point.latitude().coerceIn(-MAX_LATITUDE, MAX_LATITUDE))
        return Pair(
            (point.longitude() + 180) / 360 * size,
            (0.5 - ln(tan(PI / 4 + latitude / 2)) / (2 * PI)) * size
        )
    }

    private fun unproject(x: Double, y: Double, size: Double): Point = Point.fromLngLat(
        x / size * 360 - 180,
        Math.toDegrees(2 * atan(exp((0.5 - y / size) * 2 * PI)) - PI / 2)
    )

    /** Turns a world offset into the view's frame for a bearing (degrees clockwise from north). */
    private fun rotate(x: Double, y: Double, bearing: Double): Pair<Double, Double> {
        val b = Math.toRadians(bearing)
        return Pair(x * cos(b) + y * sin(b), -x * sin(b) + y * cos(b))
    }

    private companion object {
        const val STANDARD = "mapbox://styles/mapbox/standard"
        const val MAX_LATITUDE = 85.051128779806604
        const val HIT_RADIUS = 20.0
    }
}

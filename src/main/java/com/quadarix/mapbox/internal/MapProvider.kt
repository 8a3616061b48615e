/*
 * Adapts a Mapbox MapView and MapboxMap to the MPIMapProvider contract, handing out camera,
 * position, routing and distance services and managing route markers, info windows, feature
 * visibility and padding. Work that needs the style goes through getStyle, which runs at once when
 * style is set and otherwise queues the callback in styleCallbacks until StyleLoadQueue.flush
 * replays it. Map mutations are mostly posted to mainDispatcher, while view-model rendering is
 * serialised through a DispatchQueue on the default dispatcher. Construction starts the style
 * load, registers a JSON adapter and sets the zoom bounds, either at once or when QuadaRix reports
 * ready.
 */
package com.quadarix.mapbox.internal

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import com.google.gson.JsonObject
import com.mapbox.bindgen.Value
import com.mapbox.common.Cancelable
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Geometry
import com.mapbox.maps.CameraBoundsOptions
import com.mapbox.maps.CameraState
import com.mapbox.maps.EdgeInsets
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.Style
import com.mapbox.maps.ViewAnnotationAnchor
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import com.mapbox.maps.plugin.attribution.attribution
import com.mapbox.maps.plugin.logo.logo
import com.mapbox.maps.viewannotation.ViewAnnotationManager
import com.mapbox.maps.viewannotation.annotationAnchor
import com.mapbox.maps.viewannotation.geometry
import com.mapbox.maps.viewannotation.viewAnnotationOptions
import com.quadarix.core.MPDirectionsServiceExternalInterface
import com.quadarix.core.MPDistanceMatrixServiceInterface
import com.quadarix.core.MPFeatureType
import com.quadarix.core.MPIPositionPresenter
import com.quadarix.core.MPIRouteRenderer
import com.quadarix.core.MPJsonParser
import com.quadarix.core.MPMapRendererConfig
import com.quadarix.core.MPReadyListener
import com.quadarix.core.MPStopModel
import com.quadarix.core.MPViewMaker
import com.quadarix.core.QuadaRix
import com.quadarix.core.errors.MIError
import com.quadarix.core.models.IInfoWindowAdapter
import com.quadarix.core.models.IOnMapClickListener
import com.quadarix.core.models.MPCameraEventListener
import com.quadarix.core.models.MPICameraOperator
import com.quadarix.core.models.MPIMapProvider
import com.quadarix.core.models.MPITileOverlay
import com.quadarix.core.models.MPMapStyleOptions
import com.quadarix.core.models.MPOnFeatureClickListener
import com.quadarix.core.models.MPOnInfoWindowClickListener
import com.quadarix.core.models.MPOnMarkerClickListener
import com.quadarix.core.models.MPTileOverlayOptions
import com.quadarix.mapbox.attributes.GeneralAttributes
import com.quadarix.mapbox.converters.toPoint
import com.quadarix.mapbox.services.directions.DirectionsService
import com.quadarix.mapbox.services.distancematrix.DistanceMatrixResponse
import com.quadarix.mapbox.services.distancematrix.DistanceMatrixService
import java.util.ArrayList
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * mMap must be non-null at construction because the camera operator is built with mMap!!, even
 * though map itself may later be set to null by destroyMap.
 */
class MapProvider(
    mMap: MapboxMap?,
    mMapView: MapView,
    context: Context,
    private val mApiKeyPublic: String,
    useQuadaRixStyle: Boolean = true,
    val quadaRixTransitionLevel: Double,
    internal val showMapMarkers: Boolean?,
    internal val showRoadLabels: Boolean?,
    internal val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
    defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
    internal val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : MPIMapProvider {

    var map: MapboxMap? = mMap
        internal set

    val mapView: MapView = mMapView

    internal var mapRenderer: MapRenderer? = null

    internal var markerClickListener: MPOnMarkerClickListener? = null

    internal var groundOverlayClickListener: MPOnFeatureClickListener? = null

    internal var extrusionClickListener: MPOnFeatureClickListener? = null

    internal var model3DClickListener: MPOnFeatureClickListener? = null

    private var infoWindow: View? = null

    /**
     * Holds the selected location id and the zoom flag passed to selectLocation; null means
     * nothing is selected.
     */
    internal var selectedLocation: Pair<String, Boolean>? = null

    internal var style: Style? = null

    private var infoWindowProvider: IInfoWindowAdapter? = null

    private var infoWindowClickListener: MPOnInfoWindowClickListener? = null

    private var infoWindowCloseListener: MPOnInfoWindowClickListener? = null

    /**
     * Ids of the current route start and end markers, rewritten by every addRouteMarkers call and
     * set to null when that marker is absent.
     */
    internal var startMarkerId: String? = null
    internal var endMarkerId: String? = null

    internal var activeRouteRenderer: RouteRenderer? = null

    /**
     * Built with the same MapboxMap and MapView the provider wraps, so camera moves act on this
     * provider's map.
     */
    private val cameraOperator: MPICameraOperator = CameraOperator(mMap!!, mapView, this)

    private val positionPresenter: MPIPositionPresenter = PositionPresenter(this)

    private var viewAnnotationManager: ViewAnnotationManager = mapView.viewAnnotationManager

    /**
     * Stored as Mapbox EdgeInsets, which take top, left, bottom, right; setPadding reorders its
     * arguments to match.
     */
    internal var padding = EdgeInsets(0.0, 0.0, 0.0, 0.0)

    // Left margin of the attribution before any padding is applied
    private val attributionMarginLeft: Float = mapView.attribution.marginLeft

    /**
     * Identifies this instance; it is also written to the shared companion uuid so clear can tell
     * whether another provider was created since.
     */
    private val myUUID = UUID.randomUUID()

    private val dispatchQueue = DispatchQueue(defaultDispatcher)

    /**
     * Cancelable handles collected here are all cancelled by destroyMap.
     */
    internal val pendingJobs = arrayListOf<Cancelable>()

    // Callbacks waiting for the style to finish loading
    internal val styleCallbacks = StyleLoadQueue()

    internal var hiddenFeaturesList = ArrayList<MPFeatureType>()

    /**
     * Publishes this provider's id as the latest one before anything else, so a later clear on an
     * older provider sees a different value.
     */
    init {
        uuid = myUUID
        MPJsonParser.registerTypeAdapter(
            DistanceMatrixResponse::class.java,
            DistanceMatrixResponse.DistanceMatrixResponseDeserializer()
        )
        // The style load runs as a coroutine on the main dispatcher, so the constructor returns
        // before the style exists; style work in between must go through getStyle.
        CoroutineScope(mainDispatcher).launch {
            MapStyleLoader.load(
                loadFromUrl = useQuadaRixStyle,
                provider = this@MapProvider,
                context = context
            )
        }
        // When a solution is known, maxZoom is 21 only if zoom 22 is disabled; a null solution
        // falls through to 25.
        if (QuadaRix.isReady()) {
            val solution = QuadaRix.getSolution()
            if (solution != null && !solution.isZoom22Enabled()) {
                map?.setBounds(CameraBoundsOptions.Builder().maxZoom(21.0).build())
            } else {
                map?.setBounds(CameraBoundsOptions.Builder().maxZoom(25.0).build())
            }
        } else {
            // Before QuadaRix is ready, the bounds are applied later from the ready callback
            // instead.
            QuadaRix.addOnQuadaRixReadyListener { error ->
                onQuadaRixReady(this, error)
            }
        }
    }

    override fun getProviderName(): String {
        return "mapbox"
    }

    override fun getPositionPresenter(): MPIPositionPresenter {
        return positionPresenter
    }

    override fun getCameraOperator(): MPICameraOperator {
        return cameraOperator
    }

    override fun getDistanceMatrixService(): MPDistanceMatrixServiceInterface {
        return DistanceMatrixService(mApiKeyPublic)
    }

    /**
     * Features are collected in the order end marker, start marker, then stops, and that order is
     * what the GeoJSON source receives.
     */
    fun addRouteMarkers(
        startMarker: MPStopModel?,
        endMarker: MPStopModel?,
        stopIcons: List<MPStopModel>?,
    ) {
        val features: ArrayList<Feature> = ArrayList()
        if (endMarker != null) {
            endMarkerId = endMarker.id
            features.add(endMarker.toFeature())
        } else {
            endMarkerId = null
        }
        if (startMarker != null) {
            startMarkerId = startMarker.id
            features.add(startMarker.toFeature())
        } else {
            startMarkerId = null
        }
        stopIcons?.forEach { feature ->
            features.add(feature.toFeature())
        }
        // Images are replaced rather than reused: the fixed START_MARKER and END_MARKER names are
        // removed first, then re-added only for markers that carry an image, so a route without an
        // end image leaves no stale end icon; stop images are registered under each stop's id.
        getStyle { style ->
            if (style.hasStyleImage("START_MARKER")) {
                style.removeStyleImage("START_MARKER")
            }
            if (style.hasStyleImage("END_MARKER")) {
                style.removeStyleImage("END_MARKER")
            }
            endMarker?.image?.let {
                style.addImage("END_MARKER", it)
            }
            startMarker?.image?.let {
                style.addImage("START_MARKER", it)
            }
            stopIcons?.forEach { stopModel ->
                style.addImage(stopModel.id, stopModel.image)
            }
            // The source is created on first use and afterwards only has its data replaced, since
            // adding a second source with the same id would clash.
            val source = style.getSourceAs<GeoJsonSource>("MIRouteMarkerSource")
            if (source == null) {
                geoJsonSource("MIRouteMarkerSource")
                    .data(FeatureCollection.fromFeatures(features).toJson())
                    .also {
                        style.addSource(it)
                    }
            } else {
                style.getSourceAs<GeoJsonSource>("MIRouteMarkerSource")
                    ?.data(FeatureCollection.fromFeatures(features).toJson())
            }
        }
    }

    /**
     * The tile overlay is always constructed on the main thread; from any other thread runBlocking
     * suspends the caller until that construction has finished, so the overlay is ready when
     * returned.
     */
    override fun addTileOverlay(tileOverlayOptions: MPTileOverlayOptions): MPITileOverlay {
        return if (isOnMainThread()) {
            TileOverlay(this, tileOverlayOptions)
        } else {
            runBlocking(mainDispatcher) {
                TileOverlay(this@MapProvider, tileOverlayOptions)
            }
        }
    }

    /**
     * The style is read now, before the coroutine runs, so destroyMap can null style right after
     * calling clear and the launched removal still has the old style.
     */
    override fun clear() {
        val currentStyle = style
        CoroutineScope(mainDispatcher).launch {
            currentStyle?.let { mapboxStyle ->
                if (uuid.toString() != myUUID.toString()) {
                    if (mapboxStyle.styleLayerExists(myUUID.toString())) {
                        mapboxStyle.removeStyleLayer(myUUID.toString())
                    }
                } else {
                    mapboxStyle.styleLayers.forEach {
                        mapboxStyle.removeStyleLayer(it.id)
                    }
                    mapboxStyle.styleSources.forEach {
                        mapboxStyle.removeStyleSource(it.id)
                    }
                }
            }
        }
    }

    /**
     * Unlike removeInfoWindow, this also drops the stored selection and view, so the next
     * showInfoWindow is not blocked by an existing annotation.
     */
    override fun deselectLocation() {
        removeInfoWindow()
        selectedLocation = null
        infoWindow = null
    }

    /**
     * Order matters: the renderer is dropped first so no new rendering uses the map, clear
     * captures the style before style and map are nulled, then pending jobs are cancelled.
     */
    override fun destroyMap(activity: View?) {
        mapRenderer = null
        clear()
        style = null
        map = null
        pendingJobs.forEach { job ->
            job.cancel()
        }
    }

    override fun getDirectionsService(): MPDirectionsServiceExternalInterface {
        return DirectionsService(mApiKeyPublic)
    }

    /**
     * Reports the camera bounds' maxZoom, for example 21.0 after the init branch for a solution
     * without zoom 22, and 0 when the map is gone.
     */
    override fun getMaxZoomLevel(): Float {
        return map?.getBounds()?.maxZoom?.toFloat() ?: 0.0f
    }

    /**
     * Each call builds a fresh renderer; only the latest one is kept in activeRouteRenderer.
     */
    override fun getRouteRenderer(): MPIRouteRenderer {
        return RouteRenderer(this, ioDispatcher, mainDispatcher).also {
            activeRouteRenderer = it
        }
    }

    /**
     * Callbacks queued here run only when flush is called with a loaded style, in the order they
     * were added.
     */
    internal fun getStyle(
        onStyleLoaded: Style.OnStyleLoaded,
    ) {
        style?.let {
            onStyleLoaded.onStyleLoaded(it)
        } ?: run {
            styleCallbacks.add(onStyleLoaded)
        }
    }

    /**
     * Removes the annotation view and notifies the close listener with the selected id, but keeps
     * infoWindow and selectedLocation, so calling it twice notifies twice.
     */
    fun removeInfoWindow() {
        selectedLocation?.let {
            if (it.first != null) {
                infoWindow?.let { view ->
                    viewAnnotationManager.removeViewAnnotation(view)
                    infoWindowCloseListener?.onInfoWindowClick {
                        selectedLocation?.first
                    }
                }
            }
        }
    }

    override fun selectLocation(locationId: String?, zoom: Boolean) {
        // The selection changes asynchronously on the main dispatcher, so it is not yet visible to
        // code running right after this call returns.
        CoroutineScope(mainDispatcher).launch {
            // Only a non-null id that differs from the current one is stored, and the info window
            // of the one before is closed. Passing null never clears the selection here;
            // deselectLocation does that.
            if (selectedLocation?.first != locationId && locationId != null) {
                removeInfoWindow()
                selectedLocation = Pair(locationId, zoom)
            }
        }
    }

    /**
     * A null list clears the hidden set; a non-null list replaces it with a copy, so later changes
     * to the caller's list have no effect.
     */
    override fun setHiddenFeatures(types: List<MPFeatureType>?) {
        types?.let {
            hiddenFeaturesList = ArrayList(it)
        } ?: run {
            hiddenFeaturesList.clear()
        }
        // Each MapIndoor layer is shown or hidden by one feature type; MODEL_2D drives both 2D
        // model layers and WALLS_2D both floorplan layers.
        map?.getStyle { style ->
            style.setStyleLayerProperty(
                "model2DLayer",
                "visibility",
                Value.valueOf(if (hiddenFeaturesList.contains(MPFeatureType.MODEL_2D)) "none" else "visible")
            )
            style.setStyleLayerProperty(
                "elevatedModel2DLayer",
                "visibility",
                Value.valueOf(if (hiddenFeaturesList.contains(MPFeatureType.MODEL_2D)) "none" else "visible")
            )
            style.setStyleLayerProperty(
                "extrusionLayer",
                "visibility",
                Value.valueOf(if (hiddenFeaturesList.contains(MPFeatureType.EXTRUSION_3D)) "none" else "visible")
            )

            style.setStyleLayerProperty(
                "model3DLayer",
                "visibility",
                Value.valueOf(if (hiddenFeaturesList.contains(MPFeatureType.MODEL_3D)) "none" else "visible")
            )

            style.setStyleLayerProperty(
                "floorplanFillLayer",
                "visibility",
                Value.valueOf(if (hiddenFeaturesList.contains(MPFeatureType.WALLS_2D)) "none" else "visible")
            )

            style.setStyleLayerProperty(
                "floorplanLineLayer",
                "visibility",
                Value.valueOf(if (hiddenFeaturesList.contains(MPFeatureType.WALLS_2D)) "none" else "visible")
            )
            style.setStyleLayerProperty(
                "wallLayer",
                "visibility",
                Value.valueOf(if (hiddenFeaturesList.contains(MPFeatureType.WALLS_3D)) "none" else "visible")
            )
            // Basemap buildings are switched off when hidden; otherwise the value used is zoom
            // minus 1 compared with the transition level.
            if (hiddenFeaturesList.contains(MPFeatureType.EXTRUDED_BUILDINGS)) {
                style.setStyleImportConfigProperty(
                    "basemap",
                    "buildingOpacity",
                    Value.valueOf("off")
                )
            } else {
                // With a transition level of 18: zoom 16.5 gives 15.5, below 17, so buildings are
                // on; zoom 18.5 gives 17.5, below 18, so they become transparent; zoom 19.5 gives
                // 18.5 and leaves the property unchanged.
                map?.cameraState?.zoom?.minus(1)?.let {
                    if (it < quadaRixTransitionLevel - 1) {
                        style.setStyleImportConfigProperty(
                            "basemap",
                            "buildingOpacity",
                            Value.valueOf("on")
                        )
                    } else if (it < quadaRixTransitionLevel) {
                        style.setStyleImportConfigProperty(
                            "basemap",
                            "buildingOpacity",
                            Value.valueOf("transparent")
                        )
                    }
                }
            }
        }
    }

    override fun setInfoWindowAdapter(adapter: IInfoWindowAdapter?) {
        infoWindowProvider = adapter
    }

    /**
     * Listener setup is posted to the main dispatcher; passing null is forwarded to
     * CameraEventSetup as is.
     */
    override fun setOnCameraEventListener(cameraEventListener: MPCameraEventListener?) {
        CoroutineScope(mainDispatcher).launch {
            CameraEventSetup(cameraEventListener, this@MapProvider).start()
        }
    }

    override fun setOnExtrusionClickListener(extrusionClickListener: MPOnFeatureClickListener?) {
        this.extrusionClickListener = extrusionClickListener
    }

    override fun setOnGroundoverlayClickListener(groundoverlayClickListener: MPOnFeatureClickListener?) {
        this.groundOverlayClickListener = groundoverlayClickListener
    }

    override fun setOnInfoWindowClickListener(infoWindowClickListener: MPOnInfoWindowClickListener?) {
        this.infoWindowClickListener = infoWindowClickListener
    }

    override fun setOnInfoWindowCloseListener(infoWindowCloseListener: MPOnInfoWindowClickListener?) {
        this.infoWindowCloseListener = infoWindowCloseListener
    }

    override fun setOnMapClickListener(onMapClickListener: IOnMapClickListener?) {
        CoroutineScope(mainDispatcher).launch {
            MapClickRegistration(onMapClickListener, this@MapProvider).register()
        }
    }

    override fun setOnMarkerClickListener(onMarkerClickListener: MPOnMarkerClickListener?) {
        this.markerClickListener = onMarkerClickListener
    }

    override fun setOnModel3DClickListener(model3DClickListener: MPOnFeatureClickListener?) {
        this.model3DClickListener = model3DClickListener
    }

    /**
     * Logo margins equal the padding, while the attribution's left margin adds the margin read at
     * construction, so repeated calls do not pile up: with a base of 8 and left 20 it becomes 28
     * every time.
     */
    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        this.padding = EdgeInsets(top.toDouble(), left.toDouble(), bottom.toDouble(), right.toDouble())
        val margins = mapView.logo
        margins.marginLeft = left.toFloat()
        margins.marginRight = right.toFloat()
        margins.marginTop = top.toFloat()
        margins.marginBottom = bottom.toFloat()
        mapView.attribution.also {
            it.marginLeft = left.toFloat() + attributionMarginLeft
            it.marginRight = right.toFloat()
            it.marginTop = top.toFloat()
            it.marginBottom = bottom.toFloat()
        }
    }

    /**
     * Rendering is queued rather than run at once, and the renderer is read when the job runs; if
     * mapRenderer is null then, nothing is rendered and readyListener is not called.
     */
    override fun setViewModels(
        views: MutableList<MPViewMaker>,
        config: MPMapRendererConfig,
        readyListener: MPReadyListener?,
    ) {
        dispatchQueue.add {
            mapRenderer?.renderViewModels(
                views,
                config,
                readyListener
            )
        }
    }

    /**
     * Places the adapter's view above the marker icon, using the style image's size for the
     * offsets; a missing image gives zero offsets.
     */
    internal fun showInfoWindow(
        id: String,
        imageId: String,
        point: Geometry,
        iconPlacement: String,
    ) {
        // While a previous info window is still attached to the map, the call is ignored instead
        // of stacking a second view.
        if (infoWindow != null) {
            if (viewAnnotationManager.getViewAnnotationOptions(infoWindow!!) != null) {
                return
            }
        }
        var offsetY: Int = map?.getStyle()?.getStyleImage(imageId)?.height ?: 0
        val offsetX: Int = map?.getStyle()?.getStyleImage(imageId)?.width ?: 0
        var anchor: ViewAnnotationAnchor = iconPlacementToAnchor(iconPlacement)

        // Side placements are centred and shifted horizontally by half the icon width
        var anchorOffsetX = 0
        // For a 40 pixel wide icon placed left, the anchor becomes CENTER with offsetX 20; placed
        // right, offsetX is -20; other placements keep their anchor with no horizontal shift.
        when (anchor) {
            ViewAnnotationAnchor.LEFT -> {
                anchor = ViewAnnotationAnchor.CENTER
                anchorOffsetX = (offsetX / 2)
            }

            ViewAnnotationAnchor.RIGHT -> {
                anchor = ViewAnnotationAnchor.CENTER
                anchorOffsetX = -(offsetX / 2)
            }

            else -> {}
        }

        // The vertical offset is the icon height plus a 5 pixel gap, so an icon 30 pixels tall
        // gives offsetY 35.
        offsetY += 5

        // If no adapter is set or it returns null, infoWindow becomes null and nothing is added.
        infoWindow = infoWindowProvider?.getInfoWindow { id }
        infoWindow?.setOnClickListener {
            infoWindowClickListener?.onInfoWindowClick { id }
        }
        infoWindow?.let {
            viewAnnotationManager.addViewAnnotation(
                it,
                viewAnnotationOptions {
                    geometry(point)
                    annotationAnchor {
                        anchor(anchor)
                        offsetX(anchorOffsetX.toDouble())
                        offsetY(offsetY.toDouble())
                    }
                    allowOverlap(false)
                }
            )
        }
    }

    /**
     * Returns the live list itself, so the caller sees later replacements only through a fresh
     * call but can mutate the current one.
     */
    override fun getHiddenFeatures(): ArrayList<MPFeatureType> {
        return hiddenFeaturesList
    }

    /**
     * The feature's id and LOCATIONID property both carry the stop id, and the marked flags make
     * route markers selectable and clickable like other features.
     */
    private fun MPStopModel.toFeature(): Feature {
        return Feature.fromGeometry(
            this.anchor.toPoint(),
            JsonObject().apply {
                addProperty(
                    GeneralAttributes.LOCATIONID.attribute,
                    this@toFeature.id
                )
                addProperty(GeneralAttributes.SELECTABLE.attribute, true)
                addProperty(GeneralAttributes.ISFEATURE.attribute, true)
                addProperty("clickable", true)
                addProperty("iconId", this@toFeature.iconId)
                addProperty("iconPlacement", this@toFeature.iconPlacement.convertToString())
            },
            this.id
        )
    }

    internal fun getActivity(context: Context): Activity? {
        if (context is Activity) return context
        return null
    }

    /**
     * Posted to Dispatchers.Main directly, not to the injected mainDispatcher.
     */
    internal fun applyTransitionBasedOnZoom(
        cameraState: CameraState,
        style: Style,
    ) {
        CoroutineScope(Dispatchers.Main).launch {
            TransitionOpacityUpdater.update(cameraState, this@MapProvider, style)
        }
    }

    /**
     * Any string other than top, left, right or bottom, including an empty one, maps to CENTER.
     */
    private fun iconPlacementToAnchor(iconPlacement: String): ViewAnnotationAnchor {
        return when (iconPlacement) {
            "top" -> ViewAnnotationAnchor.TOP
            "left" -> ViewAnnotationAnchor.LEFT
            "right" -> ViewAnnotationAnchor.RIGHT
            "bottom" -> ViewAnnotationAnchor.BOTTOM
            else -> ViewAnnotationAnchor.CENTER
        }
    }

    override fun setMapStyle(mapStyleOptions: MPMapStyleOptions?): Boolean {
        return true
    }

    /**
     * Holds style callbacks until flush, which runs each once and then empties the list so a later
     * flush does not repeat them.
     */
    internal class StyleLoadQueue() {

        private val callbacks = mutableListOf<Style.OnStyleLoaded>()

        fun add(onloaded: Style.OnStyleLoaded) {
            callbacks.add(onloaded)
        }

        fun flush(style: Style) {
            callbacks.forEach { callback ->
                callback.onStyleLoaded(style)
            }
            callbacks.clear()
        }

    }

    companion object {
        /**
         * Shared by every provider in the process and holds the UUID of the most recently
         * constructed one; read before any construction it would throw.
         */
        lateinit var uuid: UUID

        /**
         * True only when the calling thread is the main looper's thread.
         */
        internal fun isOnMainThread() = Looper.getMainLooper().thread == Thread.currentThread()

        /**
         * A non-null error leaves the bounds untouched; without a solution, or with zoom 22
         * enabled, maxZoom 25 is applied, otherwise 21, each on the provider's main dispatcher.
         */
        private fun onQuadaRixReady(mapProvider: MapProvider, error: MIError?) {
            if (error == null) {
                (QuadaRix.getSolution()?.let {
                    if (it.isZoom22Enabled()) {
                        CoroutineScope(mapProvider.mainDispatcher).launch {
                            MaxZoom25BoundsApplier.apply(mapProvider)
                        }
                    } else {
                        CoroutineScope(mapProvider.mainDispatcher).launch {
                            MaxZoom21BoundsApplier.apply(mapProvider)
                        }
                    }
                }) ?: run {
                    CoroutineScope(mapProvider.mainDispatcher).launch {
                        MaxZoom25BoundsApplier.apply(mapProvider)
                    }
                }
            }
        }
    }

}

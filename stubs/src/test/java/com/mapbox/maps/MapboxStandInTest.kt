package com.mapbox.maps

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Looper
import android.view.View
import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.maps.extension.style.expressions.dsl.generated.all
import com.mapbox.maps.extension.style.expressions.dsl.generated.get
import com.mapbox.maps.extension.style.layers.addPersistentLayer
import com.mapbox.maps.extension.style.layers.getLayer
import com.mapbox.maps.extension.style.layers.generated.FillLayer
import com.mapbox.maps.extension.style.layers.generated.SymbolLayer
import com.mapbox.maps.extension.style.layers.properties.generated.Visibility
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import com.mapbox.maps.plugin.animation.MapAnimationOptions
import com.mapbox.maps.plugin.animation.flyTo
import com.mapbox.maps.viewannotation.geometry
import com.mapbox.maps.viewannotation.viewAnnotationOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MapboxStandInTest {

    private lateinit var view: MapView
    private lateinit var map: MapboxMap
    private lateinit var style: Style
    private val square = Polygon.fromLngLats(listOf(listOf(
        Point.fromLngLat(12.0, 55.0), Point.fromLngLat(12.001, 55.0), Point.fromLngLat(12.001, 55.001),
        Point.fromLngLat(12.0, 55.001), Point.fromLngLat(12.0, 55.0)
    )))
    private val marker = Point.fromLngLat(12.0005, 55.0005)

    @Before
    fun setUp() {
        view = MapView(RuntimeEnvironment.getApplication())
        view.layout(0, 0, 800, 600)
        map = view.mapboxMap
        map.getStyle { style = it }
        shadowOf(Looper.getMainLooper()).idle()
        map.setCamera(CameraOptions.Builder().center(marker).zoom(17.0).build())
    }

    private fun properties(vararg pairs: Pair<String, Boolean>) = JsonObject().apply { pairs.forEach { addProperty(it.first, it.second) } }

    private fun query(point: Point, vararg layers: String): List<String?> {
        var ids: List<String?> = emptyList()
        map.queryRenderedFeatures(RenderedQueryGeometry(map.pixelForCoordinate(point)), RenderedQueryOptions(layers.toList(), null)) {
            ids = it.value!!.map { found -> found.queriedFeature.feature.id() }
        }
        return ids
    }

    @Test
    fun queriesAnswerFromTheSourcesFeaturesThroughTheLayersFilters() {
        style.addSource(geoJsonSource("source"))
        style.getSourceAs<GeoJsonSource>("source")!!.featureCollection(FeatureCollection.fromFeatures(listOf(
            Feature.fromGeometry(square, properties("isPolygon" to true), "area"),
            Feature.fromGeometry(square, properties("isPolygon" to false), "hidden area"),
            Feature.fromGeometry(marker, properties("isFeature" to true), "marker")
        )))
        style.addPersistentLayer(FillLayer("fill", "source").apply { filter(all { eq { get { literal("isPolygon") }; literal(true) } }) })
        style.addPersistentLayer(SymbolLayer("symbols", "source").apply { filter(get("isFeature")) }, LayerPosition("fill", null, null))

        assertEquals(listOf("marker", "area"), query(marker, "fill", "symbols"))
        assertEquals(listOf("area"), query(Point.fromLngLat(12.0002, 55.0002), "fill", "symbols"))
        assertEquals(emptyList<String>(), query(Point.fromLngLat(12.01, 55.01), "fill", "symbols"))
        style.getLayer("symbols")!!.visibility(Visibility.NONE)
        assertEquals(listOf("area"), query(marker, "symbols", "fill"))
        assertEquals(listOf("fill", "symbols"), style.styleLayers.map { it.id })
    }

    @Test
    fun theProjectionFollowsTheCamera() {
        map.setCamera(CameraOptions.Builder().bearing(30.0).build())
        val pixel = map.pixelForCoordinate(marker)
        assertEquals(400.0, pixel.x, 1e-6)
        assertEquals(300.0, pixel.y, 1e-6)
        val back = map.coordinateForPixel(map.pixelForCoordinate(Point.fromLngLat(12.001, 55.001)))
        assertEquals(12.001, back.longitude(), 1e-9)
        assertEquals(55.001, back.latitude(), 1e-9)

        map.setCamera(map.cameraForCoordinateBounds(CoordinateBounds(square.coordinates()[0][0], square.coordinates()[0][2]), EdgeInsets(10.0, 10.0, 10.0, 10.0)))
        square.coordinates()[0].map { map.pixelForCoordinate(it) }.forEach {
            assertTrue(it.x in 9.99..790.01 && it.y in 9.99..590.01)
        }
    }

    @Test
    fun flyToMovesTheCameraOverTheDuration() {
        val events = mutableListOf<String>()
        map.flyTo(
            CameraOptions.Builder().center(Point.fromLngLat(13.0, 56.0)).zoom(18.0).build(),
            MapAnimationOptions.Builder().duration(500).build(),
            object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    events.add("end")
                }
            }
        )
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(listOf("end"), events)
        assertEquals(13.0, map.cameraState.center.longitude(), 1e-9)
        assertEquals(18.0, map.cameraState.zoom, 1e-9)
    }

    @Test
    fun sourcesTellWhenTheirDataLoadedAndViewAnnotationsAreKept() {
        val loaded = mutableListOf<String?>()
        map.subscribeSourceDataLoaded { loaded.add(it.dataId) }
        style.addSource(geoJsonSource("source"))
        style.getSourceAs<GeoJsonSource>("source")!!.data(Feature.fromGeometry(marker).toJson(), "data")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<String?>("data"), loaded)

        val annotation = View(view.context)
        view.viewAnnotationManager.addViewAnnotation(annotation, viewAnnotationOptions { geometry(marker) })
        assertEquals(marker, view.viewAnnotationManager.getViewAnnotationOptions(annotation)!!.geometry)
        assertTrue(view.viewAnnotationManager.removeViewAnnotation(annotation))
        assertNull(view.viewAnnotationManager.getViewAnnotationOptions(annotation))
    }
}

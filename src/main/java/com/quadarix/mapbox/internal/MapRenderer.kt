/*
 * Turns a list of MPViewMaker objects into Mapbox style content. It creates a fixed set of
 * persistent layers, then each renderViewModels call fills the wallSource, extrusionSource,
 * floorplanSource and MIGeoJsonSource GeoJSON sources those layers read, and loads the icons,
 * label graphics and 3D models the features name. The layers style themselves from feature
 * properties such as fillColor, sortKey, labelType or hasCollision, so the create*Feature methods
 * and the layer filters must agree on every property name and value. The three building sources
 * are rewritten only when a hash of their view-maker fields changes. MIGeoJsonSource gets a full
 * feature set once and feature-level removes and adds afterwards, diffed against
 * mCurrentFeatureCollection. Style, image and model changes are switched onto mainDispatcher, and
 * styleImageIds, which it shares with the style's unused-image callback, is only touched under
 * lock.
 */
package com.quadarix.mapbox.internal

import android.content.res.Resources
import android.graphics.Bitmap
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.mapbox.bindgen.DataRef
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Geometry
import com.mapbox.geojson.MultiPolygon
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.maps.Image
import com.mapbox.maps.ImageContent
import com.mapbox.maps.ImageStretches
import com.mapbox.maps.LayerPosition
import com.mapbox.maps.MapboxExperimental
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.expressions.dsl.generated.all
import com.mapbox.maps.extension.style.expressions.dsl.generated.eq
import com.mapbox.maps.extension.style.expressions.dsl.generated.get
import com.mapbox.maps.extension.style.expressions.dsl.generated.image
import com.mapbox.maps.extension.style.expressions.dsl.generated.interpolate
import com.mapbox.maps.extension.style.expressions.dsl.generated.literal
import com.mapbox.maps.extension.style.expressions.dsl.generated.match
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.layers.addPersistentLayer
import com.mapbox.maps.extension.style.layers.generated.CircleLayer
import com.mapbox.maps.extension.style.layers.generated.ClipLayer
import com.mapbox.maps.extension.style.layers.generated.FillExtrusionLayer
import com.mapbox.maps.extension.style.layers.generated.FillLayer
import com.mapbox.maps.extension.style.layers.generated.LineLayer
import com.mapbox.maps.extension.style.layers.generated.ModelLayer
import com.mapbox.maps.extension.style.layers.generated.SymbolLayer
import com.mapbox.maps.extension.style.layers.getLayerAs
import com.mapbox.maps.extension.style.layers.properties.generated.CirclePitchAlignment
import com.mapbox.maps.extension.style.layers.properties.generated.CirclePitchScale
import com.mapbox.maps.extension.style.layers.properties.generated.ClipLayerTypes
import com.mapbox.maps.extension.style.layers.properties.generated.IconPitchAlignment
import com.mapbox.maps.extension.style.layers.properties.generated.IconRotationAlignment
import com.mapbox.maps.extension.style.layers.properties.generated.IconTextFit
import com.mapbox.maps.extension.style.layers.properties.generated.LineCap
import com.mapbox.maps.extension.style.layers.properties.generated.LineJoin
import com.mapbox.maps.extension.style.layers.properties.generated.ModelType
import com.mapbox.maps.extension.style.layers.properties.generated.SymbolPlacement
import com.mapbox.maps.extension.style.layers.properties.generated.SymbolZOrder
import com.mapbox.maps.extension.style.layers.properties.generated.TextAnchor
import com.mapbox.maps.extension.style.layers.properties.generated.TextJustify
import com.mapbox.maps.extension.style.layers.properties.generated.TextPitchAlignment
import com.mapbox.maps.extension.style.layers.properties.generated.TextRotationAlignment
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import com.mapbox.turf.TurfMeasurement
import com.quadarix.core.MPCollisionHandling
import com.quadarix.core.MPDebugLog
import com.quadarix.core.MPMapRendererConfig
import com.quadarix.core.MPMultiPolygonGeometry
import com.quadarix.core.MPPolygonGeometry
import com.quadarix.core.MPReadyListener
import com.quadarix.core.MPViewMaker
import com.quadarix.core.QuadaRix
import com.quadarix.mapbox.attributes.GeneralAttributes
import com.quadarix.mapbox.converters.toPoint
import java.nio.ByteBuffer
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Takes the map, its MapProvider and the dispatcher on which the renderer makes its style, image
 * and model changes; the default is Dispatchers.Main. The init block builds the layers from the
 * provider's style and subscribes to two map events. After that, renderViewModels is the entry
 * point that fills the sources those layers read and keeps images and models in step with the view
 * makers.
 */
@OptIn(MapboxExperimental::class)
internal class MapRenderer(
    mMap: MapboxMap,
    mProvider: MapProvider,
    mainDispatcher: CoroutineDispatcher = Dispatchers.Main
) {

    /**
     * Mirror of the features last sent to MIGeoJsonSource. It is null until the first
     * renderViewModels call, and that null is what chooses a full source write over a diff.
     * showSelectedInfoWindow searches this collection, not the source, when it places the info
     * window.
     */
    internal var mCurrentFeatureCollection: FeatureCollection? = null
    private val mapboxMap: MapboxMap = mMap
    internal val mapProvider = mProvider
    private val mainDispatcher: CoroutineDispatcher = mainDispatcher
    /**
     * Ids of images this renderer counts as present in the style. updateIcons claims an id here
     * before adding its image and drops ids no view maker still names. The unused-image callback
     * in init removes ids from mainDispatcher, so every access in this class goes through lock.
     */
    internal val styleImageIds = hashSetOf<String>()
    /**
     * Guards styleImageIds only. updateIcons holds it just for a copy or a single check-and-claim
     * of an id, and never across a withContext switch.
     */
    internal val lock = Any()
    private var rendererConfig: MPMapRendererConfig? = null

    // Hash codes to track changes in each source's view models
    private var wallSourceHash: Int? = null
    /**
     * Like wallSourceHash, each holds the XOR of the per-view-maker hash strings' hashCodes from
     * the last write to its source. Null means the source has never been written, which forces the
     * first render to write it even when the XOR comes out as 0.
     */
    private var extrusionSourceHash: Int? = null
    private var floorplanSourceHash: Int? = null

    // Model ID management for 3d Models.
    internal val model3DIds = HashSet<String>()

    private suspend fun viewMakerLambda(viewMaker: MPViewMaker) = calculateWallViewModelHash(viewMaker)
    private suspend fun featureId(feature: Feature) = feature.id()

    /**
     * Layers are added one after another with no anchor, so their stacking follows this order:
     * route layers, areas, 2D models, positioning, 3D models and clip, buildings, floor plans, and
     * labels last. Each create call already adds its own layer through addLayerAbove, so the
     * surrounding safeAddLayer finds the id present and leaves the style unchanged.
     */
    init {
        // Initial style layer setup
        mProvider.withStyle { style ->
            safeAddLayer(style, createRouteMarkerLayer(style, null))
            safeAddLayer(style, createStaticRouteLayer(style, null))
            safeAddLayer(style, addAnimatedRouteLineLayer(style, null))

            safeAddLayer(style, addAreaFillLayer(style, null))
            safeAddLayer(style, createAreaLineLayer(style, null))
            safeAddLayer(style, createModel2DLayer(style, null))
            safeAddLayer(
                style,
                createElevatedModel2DLayer(
                    style,
                    null
                )
            )
            safeAddLayer(
                style,
                createPositioningCircleLayer(
                    style,
                    null
                )
            )
            safeAddLayer(
                style,
                createPositioningPoiLayer(
                    style,
                    null
                )
            )

            // 3D model layer
            safeAddLayer(style, createModel3DLayer(style, null))
            safeAddLayer(
            //the clipfill layer should always be on top of the 3Dmodels to ensure proper clipping
            style,
            createClipLayer(
                style,
                null
            )
        )

            // Building Layers
            safeAddLayer(style, createWallLayer(style, null))
            safeAddLayer(style, createExtrusionLayer(style, null))

            // Floor plan layer
            safeAddLayer(
                style,
                createFloorplanFillLayer(
                    style,
                    null
                )
            )
            safeAddLayer(
                style,
                createFloorplanLineLayer(
                    style,
                    null
                )
            )

            // Auxiliary Layers for Labels and Markers
            safeAddLayer(
                style,
                createPoiNoCollisionLayer(
                    style,
                    null
                )
            )
            safeAddLayer(style, createPoiLayer(style, null))
            safeAddLayer(
                style,
                createGraphicLabelLayer(
                    style,
                    null
                )
            )
            safeAddLayer(
                style,
                createGraphicLabelNoCollisionLayer(
                    style,
                    null
                )
            )
            safeAddLayer(style, createFlatLabelLayer(style, null))
        }

        // Subscribe to map events
        mMap.subscribeSourceDataLoaded { sourceDataLoaded ->
            if (sourceDataLoaded.dataId == "MIGeoJsonSource" && sourceDataLoaded.loaded == true) {
                // Runs each time MIGeoJsonSource reports loaded data. renderViewModels passes
                // "MIGeoJsonSource" as the dataId of its feature removes and adds, so after each
                // incremental change the info window is placed against the features just written.
                showSelectedInfoWindow()
            }
        }

        // Subscribe to style image removal events
        mMap.subscribeStyleImageRemoveUnused { styleImageRemoveUnused ->
            CoroutineScope(mainDispatcher).launch {
                //accessing the image should always be done on mainDispatcher
                mapProvider.style?.removeStyleImage(styleImageRemoveUnused.imageId)
                // The image leaves the style first; then its id leaves styleImageIds under lock. A
                // later updateIcons therefore sees the id as missing and adds the image again if a
                // view maker still uses it.
                synchronized(lock) {
                    styleImageIds.remove(styleImageRemoveUnused.imageId)
                }
            }
        }
    }

    /**
     * Run a block with the provider's style
     */
    private fun MapProvider.withStyle(block: (Style) -> Unit) {
        getStyle { block(it) }
    }

    /**
     * Add a layer only if it doesn't already exist in the style
     */
    internal fun safeAddLayer(style: Style, layer: Layer) {
        // The check is by layer id, not by object. A second call with a freshly built layer of the
        // same id changes nothing in the style, including that layer's properties.
        if (!style.styleLayerExists(layer.layerId)) {
            style.addPersistentLayer(layer)
        }
    }

    /**
     * Add a layer above another layer
     */
    private fun addLayerAbove(style: Style, layer: Layer, aboveId: String?) {
        // Same id check as safeAddLayer. With an id, the first argument of LayerPosition places
        // the new layer directly above that layer; with null the layer is added without a
        // position. Every create* method in this class hands its above argument straight to this
        // method.
        if (!style.styleLayerExists(layer.layerId)) {
            if (aboveId != null) {
                style.addPersistentLayer(
                    layer,
                    LayerPosition(aboveId, null, null)
                )
                return
            }
            style.addPersistentLayer(layer)
        }
    }

    /**
     * Draws ROUTE_ANIMATED_POLYLINE_GEOJSON_SOURCE 5 wide with round joins and caps; the line
     * colour is not set here. Like every create* method, it returns the built layer whether or not
     * addLayerAbove actually added it.
     */
    internal fun addAnimatedRouteLineLayer(style: Style, above: String?): LineLayer {
        val layer = LineLayer("animatedRouteLayer", "ROUTE_ANIMATED_POLYLINE_GEOJSON_SOURCE")
        layer.lineWidth(5.0)
        layer.lineJoin(LineJoin.ROUND)
        layer.lineCap(LineCap.ROUND)
        layer.slot("middle")
        addLayerAbove(style, layer, above)
        return layer
    }

    internal fun addAreaFillLayer(style: Style, above: String?): FillLayer {
        val layer = FillLayer("areaFillLayer", "MIGeoJsonSource")
        // Only features with ISPOLYGON set to true pass, and createAreaFeature is the only method
        // that sets it. Floor plans live in floorplanSource and 2D model footprints lack the flag,
        // so neither is filled by this layer.
        layer.filter(all {
            eq {
                get { literal(GeneralAttributes.ISPOLYGON.attribute) }
                literal(true)
            }
        })
        // Colour and opacity come straight from the properties written by createAreaFeature.
        // fillSortKey orders overlapping fills within this layer by the view maker's sortKey.
        layer.fillColor(get { literal("fillColor") })
        layer.fillOpacity(get { literal("fillOpacity") })
        layer.slot("middle")
        layer.fillSortKey(get { literal("sortKey") })
        addLayerAbove(style, layer, above)
        return layer
    }

    internal fun createAreaLineLayer(style: Style, above: String?): LineLayer {
        val layer = LineLayer("areaLineLayer", "MIGeoJsonSource")
        layer.filter(all {
            eq {
                get { literal(GeneralAttributes.ISPOLYGON.attribute) }
                literal(true)
            }
        })
        // strokeWidth has already been divided by display density in createAreaFeature. A stroke
        // width of 3.0 on a screen with density 2.0 therefore reaches this layer as 1.5.
        layer.lineColor(get { literal("strokeColor") })
        layer.lineWidth(get { literal("strokeWidth") })
        layer.lineOpacity(get { literal("strokeOpacity") })
        layer.lineSortKey(get { literal("sortKey") })
        layer.lineJoin(LineJoin.ROUND)
        layer.slot("middle")
        addLayerAbove(style, layer, above)
        return layer
    }

    /**
     * Clips only model layers (ClipLayerTypes.MODEL) in the scope named basemap, inside the
     * polygons of area features whose ISCLIPLAYER flag came from isClipMapModels.
     */
    internal fun createClipLayer(style: Style, above: String?): ClipLayer {
        val layer = ClipLayer("clipLayer", "MIGeoJsonSource")
        layer.filter(all {
            eq {
                get { literal(GeneralAttributes.ISCLIPLAYER.attribute) }
                literal(true)
            }
        })
        layer.slot("top")
        layer.clipLayerTypes(listOf(ClipLayerTypes.MODEL.value))
        layer.clipLayerScope(listOf("basemap"))
        addLayerAbove(style, layer, above)
        return layer
    }

    /**
     * Uses the same filter as model2DLayer, but this layer takes features with elevated2DModel
     * true and model2DLayer takes those with false. Only this layer sets symbolZElevate, so
     * elevated 2D models are raised while the others stay on the ground.
     */
    internal fun createElevatedModel2DLayer(style: Style, above: String?): SymbolLayer {
        val layer = SymbolLayer("elevatedModel2DLayer", "MIGeoJsonSource")
        layer.filter(all {
            eq {
                get { literal("is2DModel") }
                literal(true)
            }
            eq {
                get { literal("elevated2DModel") }
                literal(true)
            }
        })
        layer.symbolZElevate(true)
        layer.iconImage(Expression.image { get { literal("model2DImageId") } })
        layer.iconOptional(false)
        layer.iconIgnorePlacement(true)
        layer.symbolSortKey(get { literal("sortKey") })
        layer.iconAllowOverlap(true)
        layer.iconRotate(get { literal("model2DBearing") })
        layer.iconRotationAlignment(IconRotationAlignment.MAP)
        // Exponential base 2 between model2DScale·2^-22 at zoom 0 and model2DScale at zoom 22
        // works out to model2DScale·2^(zoom−22). The icon halves with each zoom level out, keeping
        // a fixed size on the ground: a scale of 1.0 draws at 0.25 at zoom 20 and at 0.125 at zoom
        // 19.
        layer.iconSize(interpolate {
            exponential { literal(2.0) }
            zoom()
            stop {
                literal(0.0)
                product {
                    get { literal("model2DScale") }
                    literal(zoom22Scale)
                }
            }
            stop {
                literal(22.0)
                get { literal("model2DScale") }
            }
        })
        layer.iconOpacity(1.0)
        layer.iconPitchAlignment(IconPitchAlignment.MAP)
        layer.slot("middle")
        addLayerAbove(style, layer, above)
        return layer
    }

    /**
     * Reads extrusionSource, which renderViewModels fills from createExtrusionFeature. The type
     * filter matches the "extrusion" property those features carry, and height and colour come
     * from extrusionHeight and extrusionColor.
     */
    internal fun createExtrusionLayer(style: Style, above: String?): FillExtrusionLayer {
        val layer = FillExtrusionLayer("extrusionLayer", "extrusionSource")
        layer.filter(Expression.eq(get("type"), literal("extrusion")))
        layer.fillExtrusionColor(get { literal("color") })
        layer.fillExtrusionHeight(get { literal("height") })
        layer.slot("middle")
        addLayerAbove(style, layer, above)
        return layer
    }

    /**
     * Draws labels whose labelType is "flat", lying on the map plane and turned by labelBearing.
     * poiLayer and poiNoCollisionLayer blank their text for the same features, so each flat label
     * is drawn once, here. textAllowOverlap true lets these labels overlap other symbols.
     */
    internal fun createFlatLabelLayer(style: Style, above: String?): SymbolLayer {
        val layer = SymbolLayer("flatLabelLayer", "MIGeoJsonSource")
        layer.filter(eq {
            get { literal("labelType") }
            literal("flat")
        })
        layer.textAllowOverlap(true)
        layer.textFont(listOf("Open Sans Bold", "Arial Unicode MS Regular"))
        layer.textLetterSpacing(-0.01)
        layer.textField(get { literal("formattedLabel") })
        // A labelMaxWidth of 0 maps to 9.999999999E9, so the text never wraps. Any other value
        // passes through unchanged; for example, 12 stays 12.
        layer.textMaxWidth(match {
            get { literal("labelMaxWidth") }
            literal(0L)
            literal(9.999999999E9)
            get { literal("labelMaxWidth") }
        })
        layer.textAnchor(TextAnchor.CENTER)
        layer.textJustify(TextJustify.CENTER)
        layer.textHaloBlur(get { literal("labelHaloBlur") })
        layer.textHaloWidth(get { literal("labelHaloWidth") })
        layer.textHaloColor(get { literal("labelHaloColor") })
        layer.textColor(get { literal("labelColor") })
        layer.textOpacity(get { literal("labelOpacity") })
        layer.symbolSortKey(get { literal("sortKey") })
        // Same base-2 scaling as the 2D model icons: a labelSize of 16 gives 16 at zoom 22, 8 at
        // zoom 21 and 4 at zoom 20. The label therefore keeps its size on the ground rather than
        // on screen.
        layer.textSize(interpolate {
            exponential { literal(2.0) }
            zoom()
            stop {
                literal(0.0)
                product {
                    get { literal("labelSize") }
                    literal(zoom22Scale)
                }
            }
            stop {
                literal(22.0)
                get { literal("labelSize") }
            }
        })
        layer.textPitchAlignment(TextPitchAlignment.MAP)
        layer.textRotationAlignment(TextRotationAlignment.MAP)
        layer.symbolPlacement(SymbolPlacement.POINT)
        layer.textRotate(Expression.get { literal("labelBearing") })
        layer.slot("middle")
        addLayerAbove(style, layer, above)
        return layer
    }

    /**
     * No filter: every feature in floorplanSource is a floor-plan polygon built by
     * createFloorplanFeature.
     */
    internal fun createFloorplanFillLayer(style: Style, above: String?): FillLayer {
        val layer = FillLayer("floorplanFillLayer", "floorplanSource")
        layer.fillColor(get { literal("fillColor") })
        layer.fillOpacity(get { literal("fillOpacity") })
        layer.slot("middle")
        addLayerAbove(style, layer, above)
        return layer
    }

    /**
     * Same stroke properties as areaLineLayer, read from floorplanSource, with widths already
     * divided by display density.
     */
    internal fun createFloorplanLineLayer(style: Style, above: String?): LineLayer {
        val layer = LineLayer("floorplanLineLayer", "floorplanSource")
        layer.lineColor(get { literal("strokeColor") })
        layer.lineWidth(get { literal("strokeWidth") })
        layer.lineOpacity(get { literal("strokeOpacity") })
        layer.lineSortKey(get { literal("sortKey") })
        layer.lineJoin(LineJoin.ROUND)
        layer.slot("middle")
        addLayerAbove(style, layer, above)
        return layer
    }

    /**
     * Takes features that have a labelGraphicId and hasCollision true; renderViewModels reapplies
     * the configured collision handling to this layer on every call. iconTextFit BOTH stretches
     * the graphic around the text, using the stretch and content areas that updateIcons passes
     * through addStyleImage.
     */
    internal fun createGraphicLabelLayer(style: Style, above: String?): SymbolLayer {
        val layer = SymbolLayer("graphicLabelLayer", "MIGeoJsonSource")
        layer.filter(all {
            has { literal("labelGraphicId") }
            eq {
                get { literal("hasCollision") }
                literal(true)
            }
        })
        layer.iconImage(image { get { literal("labelGraphicId") } })
        layer.textField(get { literal("formattedLabel") })
        layer.textSize(get { literal("labelSize") })
        layer.textMaxWidth(match {
            get { literal("labelMaxWidth") }
            literal(0L)
            literal(9.999999999E9)
            get { literal("labelMaxWidth") }
        })
        layer.textHaloBlur(get { literal("labelHaloBlur") })
        layer.textHaloWidth(get { literal("labelHaloWidth") })
        layer.textHaloColor(get { literal("labelHaloColor") })
        layer.textColor(get { literal("labelColor") })
        layer.textOpacity(get { literal("labelOpacity") })
        layer.textAnchor(TextAnchor.CENTER)
        layer.textFont(listOf("Open Sans Bold", "Arial Unicode MS Regular"))
        layer.textLetterSpacing(-0.01)
        layer.symbolPlacement(SymbolPlacement.POINT)
        layer.iconTextFit(IconTextFit.BOTH)
        // SOURCE orders symbols by symbolSortKey when it is set and otherwise by their order in
        // the source, instead of by screen position.
        layer.symbolZOrder(SymbolZOrder.SOURCE)
        layer.symbolSortKey(get { literal("sortKey") })
        layer.slot("top")
        layer.symbolZElevate(true)
        addLayerAbove(style, layer, above)
        return layer
    }

    /**
     * Counterpart of graphicLabelLayer for hasCollision false. Its overlap settings are fixed
     * here, and renderViewModels never changes them.
     */
    internal fun createGraphicLabelNoCollisionLayer(style: Style, above: String?): SymbolLayer {
        val layer = SymbolLayer("graphicLabelNoCollisionLayer", "MIGeoJsonSource")
        layer.filter(all {
            has { literal("labelGraphicId") }
            eq {
                get { literal("hasCollision") }
                literal(false)
            }
        })
        layer.iconImage(image { get { literal("labelGraphicId") } })
        layer.textField(get { literal("formattedLabel") })
        layer.textSize(get { literal("labelSize") })
        layer.textMaxWidth(match {
            get { literal("labelMaxWidth") }
            literal(0L)
            literal(9.999999999E9)
            get { literal("labelMaxWidth") }
        })
        layer.textHaloBlur(get { literal("labelHaloBlur") })
        layer.textHaloWidth(get { literal("labelHaloWidth") })
        layer.textHaloColor(get { literal("labelHaloColor") })
        layer.textColor(get { literal("labelColor") })
        layer.textOpacity(get { literal("labelOpacity") })
        layer.textAnchor(TextAnchor.CENTER)
        layer.textFont(listOf("Open Sans Bold", "Arial Unicode MS Regular"))
        layer.textLetterSpacing(-0.01)
        layer.symbolPlacement(SymbolPlacement.POINT)
        layer.iconTextFit(IconTextFit.BOTH)
        layer.iconAllowOverlap(true)
        layer.textAllowOverlap(true)
        layer.iconOptional(false)
        layer.textOptional(false)
        layer.iconIgnorePlacement(false)
        layer.textIgnorePlacement(false)
        layer.textIgnorePlacement()
        layer.symbolZOrder(SymbolZOrder.SOURCE)
        layer.symbolSortKey(get { literal("sortKey") })
        layer.slot("top")
        layer.symbolZElevate(true)
        addLayerAbove(style, layer, above)
        return layer
    }

    /**
     * symbolZElevate false keeps these 2D models on the ground, unlike elevatedModel2DLayer.
     * iconAllowOverlap and iconIgnorePlacement mean a model is neither hidden by other symbols nor
     * hides them.
     */
    internal fun createModel2DLayer(style: Style, above: String?): SymbolLayer {
        val layer = SymbolLayer("model2DLayer", "MIGeoJsonSource")
        layer.filter(all {
            eq {
                get { literal("is2DModel") }
                literal(true)
            }
            eq {
                get { literal("elevated2DModel") }
                literal(false)
            }
        })
        layer.symbolZElevate(false)
        layer.iconImage(Expression.image { get { literal("model2DImageId") } })
        layer.iconOptional(false)
        layer.iconIgnorePlacement(true)
        layer.symbolSortKey(get { literal("sortKey") })
        layer.iconAllowOverlap(true)
        layer.iconRotate(get { literal("model2DBearing") })
        layer.iconRotationAlignment(IconRotationAlignment.MAP)
        layer.iconSize(interpolate {
            exponential { literal(2.0) }
            zoom()
            stop {
                literal(0.0)
                product {
                    get { literal("model2DScale") }
                    literal(zoom22Scale)
                }
            }
            stop {
                literal(22.0)
                get { literal("model2DScale") }
            }
        })
        layer.iconOpacity(1.0)
        layer.iconPitchAlignment(IconPitchAlignment.MAP)
        layer.slot("middle")
        addLayerAbove(style, layer, above)
        return layer
    }

    /**
     * Places a model at each marker feature that carries IS3DFEATURE. model3DId must name a style
     * model that updateModels added, and rotation and scale are the float arrays
     * createMarkerFeature builds.
     */
    internal fun createModel3DLayer(style: Style, above: String?): ModelLayer {
        val layer = ModelLayer("model3DLayer", "MIGeoJsonSource")
        layer.filter(eq {
            get { literal(GeneralAttributes.IS3DFEATURE.attribute) }
            literal(true)
        })
        layer.modelId(get { literal("model3DId") })
        layer.modelRotation(get { literal("model3DRotation") })
        layer.modelScale(get { literal("model3DScale") })
        layer.modelType(ModelType.COMMON_3D)
        layer.slot("middle")
        addLayerAbove(style, layer, above)
        return layer
    }

    /**
     * Markers with hasCollision true. renderViewModels sets this layer's collision handling from
     * the config, but forces ALLOW_OVERLAP while the selected location's view maker is selected.
     */
    internal fun createPoiLayer(style: Style, above: String?): SymbolLayer {
        val layer = SymbolLayer("poiLayer", "MIGeoJsonSource")
        layer.filter(all {
            eq {
                get { literal(GeneralAttributes.ISFEATURE.attribute) }
                literal(true)
            }
            eq {
                get { literal("hasCollision") }
                literal(true)
            }
        })
        layer.iconImage(Expression.image { get { literal("iconId") } })
        layer.iconOpacity(get { literal("iconOpacity") })
        layer.iconAnchor(get { literal("iconPlacement") })
        // Flat labels are blanked here because flatLabelLayer draws them. Every other labelType
        // shows formattedLabel next to the icon.
        layer.textField(match {
            get { literal("labelType") }
            literal("flat")
            literal("")
            get { literal("formattedLabel") }
        })
        layer.textSize(get { literal("labelSize") })
        layer.textFont(listOf("Open Sans Bold", "Arial Unicode MS Regular"))
        layer.textLetterSpacing(-0.01)
        layer.textHaloBlur(get { literal("labelHaloBlur") })
        layer.textHaloWidth(get { literal("labelHaloWidth") })
        layer.textHaloColor(get { literal("labelHaloColor") })
        layer.textColor(get { literal("labelColor") })
        layer.textOpacity(get { literal("labelOpacity") })
        layer.symbolSortKey(get { literal("sortKey") })
        layer.textMaxWidth(match {
            get { literal("labelMaxWidth") }
            literal(0L)
            literal(9.999999999E9)
            get { literal("labelMaxWidth") }
        })
        // "labelOffSet", with a capital S, must match the key createMarkerFeature writes; a null
        // labelOffset reaches this expression as an empty array.
        layer.textAnchor(get { literal("labelAnchor") })
        layer.textOffset(get { literal("labelOffSet") })
        layer.slot("middle")
        layer.symbolZElevate(true)
        addLayerAbove(style, layer, above)
        return layer
    }

    /**
     * Same styling as poiLayer for hasCollision false, but overlap is always allowed and neither
     * icon nor text is optional, so renderViewModels leaves this layer's collision settings alone.
     */
    internal fun createPoiNoCollisionLayer(style: Style, above: String?): SymbolLayer {
        val layer = SymbolLayer("poiNoCollisionLayer", "MIGeoJsonSource")
        layer.filter(all {
            eq {
                get { literal(GeneralAttributes.ISFEATURE.attribute) }
                literal(true)
            }
            eq {
                get { literal("hasCollision") }
                literal(false)
            }
        })
        layer.iconImage(Expression.image { get { literal("iconId") } })
        layer.iconOpacity(get { literal("iconOpacity") })
        layer.iconAnchor(get { literal("iconPlacement") })
        layer.textField(match {
            get { literal("labelType") }
            literal("flat")
            literal("")
            get { literal("formattedLabel") }
        })
        layer.textSize(get { literal("labelSize") })
        layer.textFont(listOf("Open Sans Bold", "Arial Unicode MS Regular"))
        layer.textLetterSpacing(-0.01)
        layer.textHaloBlur(get { literal("labelHaloBlur") })
        layer.textHaloWidth(get { literal("labelHaloWidth") })
        layer.textHaloColor(get { literal("labelHaloColor") })
        layer.textColor(get { literal("labelColor") })
        layer.textOpacity(get { literal("labelOpacity") })
        layer.symbolSortKey(get { literal("sortKey") })
        layer.textMaxWidth(match {
            get { literal("labelMaxWidth") }
            literal(0L)
            literal(9.999999999E9)
            get { literal("labelMaxWidth") }
        })
        layer.textAnchor(get { literal("labelAnchor") })
        layer.textOffset(get { literal("labelOffSet") })
        layer.iconAllowOverlap(true)
        layer.textAllowOverlap(true)
        layer.iconOptional(false)
        layer.textOptional(false)
        layer.slot("middle")
        layer.symbolZElevate(true)
        addLayerAbove(style, layer, above)
        return layer
    }

    /**
     * The radius grows with base 2 from 0 at zoom 0 to 100 at zoom 22, which is close to
     * 100·2^(zoom−22): about 50 at zoom 21 and 25 at zoom 20. With pitch alignment and pitch scale
     * set to MAP, the circle lies on the ground and keeps a fixed ground size.
     */
    internal fun createPositioningCircleLayer(style: Style, above: String?): CircleLayer {
        val layer = CircleLayer("PositioningCircleLayer", "CIRCLE_FILL_SOURCE_ID")
        layer.circleRadius(interpolate {
            exponential { literal(2.0) }
            zoom()
            stop {
                literal(0.0)
                literal(0.0)
            }
            stop {
                literal(22.0)
                literal(100.0)
            }
        })
        layer.circlePitchAlignment(CirclePitchAlignment.MAP)
        layer.circlePitchScale(CirclePitchScale.MAP)
        layer.circleEmissiveStrength(1.0)
        layer.slot("top")
        addLayerAbove(style, layer, above)
        return layer
    }

    /**
     * Draws the image CIRCLE_CENTER_ICON_ID at each point of CIRCLE_CENTER_SOURCE_ID, rotated with
     * the map.
     */
    internal fun createPositioningPoiLayer(style: Style, above: String?): SymbolLayer {
        val layer = SymbolLayer("PositioningPoiLayer", "CIRCLE_CENTER_SOURCE_ID")
        layer.iconRotationAlignment(IconRotationAlignment.MAP)
        layer.iconImage("CIRCLE_CENTER_ICON_ID")
        layer.slot("top")
        addLayerAbove(style, layer, above)
        return layer
    }

    /**
     * One icon per feature, chosen by iconId and anchored by iconAnchor, with the label placed
     * below it (textAnchor TOP) in fixed size, colour and halo. The icon is not optional and may
     * overlap other symbols, and textMaxWidth 9.999999999E9 stops the label from wrapping.
     */
    internal fun createRouteMarkerLayer(style: Style, above: String?): SymbolLayer {
        val layer = SymbolLayer("routeMarkerLayer", "MIRouteMarkerSource")
        layer.iconImage(Expression.image { get { literal("iconId") } })
        layer.iconOptional(false)
        layer.iconAnchor(get { literal("iconAnchor") })
        layer.iconAllowOverlap(true)
        layer.textAnchor(TextAnchor.TOP)
        layer.textField(get { literal("label") })
        layer.textJustify(TextJustify.CENTER)
        layer.textMaxWidth(9.999999999E9)
        layer.textFont(listOf("Open Sans Bold", "Arial Unicode MS Regular"))
        layer.textLetterSpacing(-0.01)
        layer.textSize(16.0)
        layer.textColor("#1F2937")
        layer.textHaloColor("#FFFFFF")
        layer.textHaloWidth(2.0)
        layer.textHaloBlur(0.0)
        layer.slot("middle")
        addLayerAbove(style, layer, above)
        return layer
    }

    /**
     * Width 8 with round joins and caps. init adds this layer before the 5-wide animated route
     * layer in the same slot.
     */
    internal fun createStaticRouteLayer(style: Style, above: String?): LineLayer {
        val layer = LineLayer("staticRouteLayer", "ROUTE_STATIC_POLYLINE_GEOJSON_SOURCE")
        layer.lineWidth(8.0)
        layer.lineJoin(LineJoin.ROUND)
        layer.lineCap(LineCap.ROUND)
        layer.slot("middle")
        addLayerAbove(style, layer, above)
        return layer
    }

    /**
     * Reads wallSource, which renderViewModels fills from createWallFeature. The "wall" type
     * filter and the height and colour properties all come from those features.
     */
    internal fun createWallLayer(style: Style, above: String?): FillExtrusionLayer {
        val layer = FillExtrusionLayer("wallLayer", "wallSource")
        layer.filter(Expression.eq(get("type"), literal("wall")))
        layer.fillExtrusionColor(get { literal("color") })
        layer.fillExtrusionHeight(get { literal("height") })
        layer.slot("middle")
        addLayerAbove(style, layer, above)
        return layer
    }

    /**
     * Main function to render view models onto the map
     */
    suspend fun renderViewModels(
        viewMakers: List<MPViewMaker?>,
        rendererConfig: MPMapRendererConfig,
        ready: MPReadyListener?
    ) {
        // Adds the source on the first render, replaces its features after that.
        suspend fun setData(sourceId: String, featureCollection: FeatureCollection) {
            // Switched to mainDispatcher because the updater works on the style, while the hashing
            // above it runs on the caller's dispatcher.
            withContext(mainDispatcher) {
                GeoJsonSourceUpdater2.update(this@MapRenderer, sourceId, featureCollection)
            }
        }

        // The method runs in a fixed order: the three building sources, collision handling for
        // graphic labels, images and 3D models, then MIGeoJsonSource, then POI collision handling,
        // and last the ready callback. Images and models are loaded before the features that name
        // them reach MIGeoJsonSource.
        this.rendererConfig = rendererConfig

        // --------------------------
        // Wall Source Update
        // --------------------------
        run {
            // Each view maker with a wall yields a string such as "loc1-48213-3.0-#AA0000"; nulls
            // are dropped and the strings' hashCodes are XOR-folded from 0. XOR ignores order, so
            // passing the same view makers in another order does not rewrite the source.
            val wallHash = viewMakers.collectBlocking { viewMaker ->
                calculateWallViewModelHash(viewMaker)
            }.fold(0) { acc, hash -> acc xor hash.hashCode() }

            // The null check makes the first call write wallSource even when no view maker has a
            // wall and the fold is 0. After that, the whole source is replaced only when the
            // combined hash differs from the stored one.
            if (wallSourceHash == null || wallHash != wallSourceHash) {
                val wallFeatures = viewMakers.collectBlocking { viewMaker ->
                    createWallFeature(viewMaker)
                }

                val featureCollection = FeatureCollection.fromFeatures(wallFeatures)
                setData("wallSource", featureCollection)
                wallSourceHash = wallHash
            }
        }

        // --------------------------
        // Extrusion Source Update
        // --------------------------
        run {
            // Same scheme as the wall hash, over the id, extrusion geometry hashCode, extrusion
            // height and extrusion colour.
            val extrusionHash = viewMakers.collectBlocking { viewMaker ->
                calculateExtrusionViewModelHash(viewMaker)
            }.fold(0) { acc, hash -> acc xor hash.hashCode() }

            if (extrusionSourceHash == null || extrusionHash != extrusionSourceHash) {
                val extrusionFeatures = viewMakers.collectBlocking { viewMaker ->
                    createExtrusionFeature(viewMaker)
                }

                val featureCollection = FeatureCollection.fromFeatures(extrusionFeatures)
                setData("extrusionSource", featureCollection)
                extrusionSourceHash = extrusionHash
            }
        }

        // --------------------------
        // Floor Plan Source Update
        // --------------------------
        run {
            // Area hashes exist only for floorPlan view makers with polygon or multipolygon
            // geometry, the same set createFloorplanFeature turns into features. Changes to other
            // locations' polygons therefore never rewrite floorplanSource.
            val floorplanHash = viewMakers.collectBlocking { viewMaker ->
                calculateAreaViewModelHash(viewMaker)
            }.fold(0) { acc, hash -> acc xor hash.hashCode() }

            if (floorplanSourceHash == null || floorplanHash != floorplanSourceHash) {
                val floorplanFeatures = viewMakers.collectBlocking { viewMaker ->
                    createFloorplanFeature(viewMaker)
                }

                val featureCollection = FeatureCollection.fromFeatures(floorplanFeatures)
                setData("floorplanSource", featureCollection)
                floorplanSourceHash = floorplanHash
            }
        }

        // --------------------------
        // Collision Handling Update
        // --------------------------
        withContext(mainDispatcher) {
            // Reapplied on every call, so a changed rendererConfig.collisionHandling reaches
            // graphicLabelLayer. graphicLabelNoCollisionLayer keeps the settings it was created
            // with.
            mapProvider.getStyle { style ->
                style.getLayerAs<SymbolLayer>("graphicLabelLayer")?.let { layer ->
                    applyOverlap(layer, rendererConfig.collisionHandling)
                }
            }
        }

        // --------------------------
        // Update Images and Models on GPU
        // --------------------------
        updateIcons(viewMakers)
        updateModels(viewMakers)

        // --------------------------
        // GeoJSON Source Update
        // --------------------------
        val isLocationSelected = viewMakers.firstOrNull {
            // True only when the view maker whose id equals the first element of selectedLocation
            // has isSelected set. No selection or no match gives false. The POI collision step at
            // the end reads this value.
            it?.id == mapProvider.selectedLocation?.first
        }?.isSelected == true
        // Markers come before 2D model and area features in this list. showSelectedInfoWindow
        // takes the first feature with the selected LOCATIONID, so this order makes it find the
        // marker, the only kind that carries iconId and iconPlacement.
        val newVMFeatures = mutableListOf<Feature>().apply {
            // Collect marker features
            addAll(viewMakers.collectBlocking { viewMaker ->
                createMarkerFeature(viewMaker)
            })

            // Create 2D model and area features for each view model
            addAll(viewMakers.flatMap { viewMaker ->
                createFeatures(viewMaker)
            })
        }
        // Set difference by Feature equality, which compares geometry, properties and id. A marker
        // whose label changed therefore shows up here by its id, and its new version shows up in
        // the add list below.
        val removeVMGeoJsonSourceFeatureIds = mCurrentFeatureCollection?.features()
            ?.minus(newVMFeatures.toSet())
            ?.collectBlocking { feature ->
                feature.id()
            }
        val addVMGeoJsonSourceFeatures = newVMFeatures.minus(
            mCurrentFeatureCollection?.features()?.toSet() ?: emptySet()
        )

        // The first render replaces the whole source. Later renders send only the difference
        // against mCurrentFeatureCollection, so that collection must always mirror what
        // MIGeoJsonSource holds. It is kept in full before the source changes, because the next
        // diff and showSelectedInfoWindow, which the change's data event calls, both read it.
        val firstRender = mCurrentFeatureCollection == null
        mCurrentFeatureCollection = FeatureCollection.fromFeatures(newVMFeatures)
        if (firstRender) {
            val fc = FeatureCollection.fromFeatures(newVMFeatures)
            setData("MIGeoJsonSource", fc)
        } else {
            // Removes go before adds in the same style callback. A changed feature keeps its id,
            // so adding first and removing second would delete the new version. Both calls pass
            // "MIGeoJsonSource" as dataId, the value the sourceDataLoaded subscription in init
            // checks.
            withContext(mainDispatcher) {
                mapProvider.getStyle { style ->
                    removeVMGeoJsonSourceFeatureIds?.let {
                        style.removeGeoJSONSourceFeatures("MIGeoJsonSource", "MIGeoJsonSource", it)
                    }
                    style.addGeoJSONSourceFeatures("MIGeoJsonSource", "MIGeoJsonSource", addVMGeoJsonSourceFeatures)
                }
            }
        }

        // --------------------------
        // POI Collision Update
        // --------------------------
        withContext(mainDispatcher) {
            mapProvider.getStyle { style ->
                // Let POIs overlap while a location is selected
                val collisionHandling = if (isLocationSelected) {
                    MPCollisionHandling.ALLOW_OVERLAP
                } else {
                    rendererConfig.collisionHandling
                }
                // Only poiLayer gets the selection override; graphicLabelLayer was set earlier in
                // this method from the config alone.
                style.getLayerAs<SymbolLayer>("poiLayer")?.let { layer ->
                    applyOverlap(layer, collisionHandling)
                }
            }
        }
        ready?.onResult()
    }

    /**
     * Maps the list concurrently and blocks until all results are in, dropping null results
     */
    private fun <T, R> List<T>.collectBlocking(
        block: suspend (el: T) -> R?
    ): List<R> {
        // runBlocking holds the calling thread until every block has finished. awaitAll keeps the
        // results in list order, and filterNotNull drops the view makers that produced nothing, so
        // the output can be shorter than the input.
        return runBlocking {
            map {
                async {
                    block(it)
                }
            }.awaitAll().filterNotNull()
        }
    }

    /**
     * Update the style models dynamically based on view maker states
     */
    private suspend fun updateModels(locationViewModels: List<MPViewMaker?>?) {
        // model3DIds holds the ids the style had after the previous call. Old ids missing from
        // this call's set are removed, and this call's ids missing from the old set are added. For
        // example, old {a, b} and new {b, c} removes a, adds c and leaves b alone.
        val uniqueModel3DIds = HashSet<String>()
        val previousModel3DIds = HashSet(model3DIds)

        if (locationViewModels != null) {
            locationViewModels.forEach {
                it?.model3DId?.let { id -> uniqueModel3DIds.add(id) }
            }
        }

        // Identify models that have become obsolete
        val modelsToRemove = previousModel3DIds.minus(uniqueModel3DIds)

        // Removals, additions and the replacement of model3DIds all happen inside one style
        // callback, so the set afterwards describes the style that callback just changed.
        withContext(mainDispatcher) {
            mapProvider.getStyle { style ->
                // Remove obsolete models from the style
                modelsToRemove.forEach { modelId ->
                    style.removeStyleModel(modelId)
                }

                locationViewModels?.forEach { viewMaker ->
                    val model3DId = viewMaker?.model3DId ?: return@forEach

                    // Check if the model needs to be added to the style
                    if (!model3DIds.contains(model3DId)) {
                        viewMaker.model3DUri?.let { uri ->
                            style.addStyleModel(model3DId, uri)
                        }
                    }
                }

                model3DIds.clear()
                model3DIds.addAll(uniqueModel3DIds)
            }
        }
    }

    /**
     * Create a wall feature
     */
    internal fun createWallFeature(viewModel: MPViewMaker?): Feature? {
        // Only polygon and multipolygon wall geometries become features; any other type gives
        // null, which collectBlocking drops. The feature id is the location id, and type "wall" is
        // the value wallLayer filters on.
        val wallGeometry = viewModel?.wallGeometry ?: return null
        val geometry: Geometry? = when(wallGeometry) {
            is MPPolygonGeometry -> wallGeometry.toPolygon()
            is MPMultiPolygonGeometry -> wallGeometry.toMultiPolygon()
            else -> return null
        }
        val feature = JsonObject().apply {
            addProperty(GeneralAttributes.LOCATIONID.attribute, viewModel.id)
            addProperty(GeneralAttributes.SELECTABLE.attribute, viewModel.isSelectable)
            addProperty("clickable", viewModel.isWallClickable)
            addProperty("height", viewModel.wallHeight)
            addProperty("color", viewModel.wallColor)
            addProperty("type", "wall")
        }
        return Feature.fromGeometry(geometry, feature, viewModel.id)
    }

    /**
     * Create an extrusion feature
     */
    internal fun createExtrusionFeature(viewModel: MPViewMaker?): Feature? {
        // Same shape as createWallFeature, with the extrusion fields and type "extrusion" for
        // extrusionLayer's filter.
        val extrusionGeometry = viewModel?.extrusionGeometry ?: return null
        val geometry: Geometry? = when(extrusionGeometry) {
            is MPPolygonGeometry -> extrusionGeometry.toPolygon()
            is MPMultiPolygonGeometry -> extrusionGeometry.toMultiPolygon()
            else -> return null
        }

        val feature = JsonObject().apply {
            addProperty(GeneralAttributes.LOCATIONID.attribute, viewModel.id)
            addProperty(GeneralAttributes.SELECTABLE.attribute, viewModel.isSelectable)
            addProperty("clickable", viewModel.isExtrusionClickable)
            addProperty("height", viewModel.extrusionHeight)
            addProperty("color", viewModel.extrusionColor)
            addProperty("type", "extrusion")
        }

        return geometry.let { Feature.fromGeometry(it, feature, viewModel.id) }
    }

    /**
     * Create a floor plan feature
     */
    internal fun createFloorplanFeature(viewModel: MPViewMaker?): Feature? {
        // Only floorPlan locations with geometry go to floorplanSource. createAreaFeature turns
        // the same type away, so a location's polygon is never in both sources.
        if (viewModel == null || viewModel.locationType !=
            "floorPlan"
            || viewModel.geometry == null
        )
            return null

        // Polygon content
        val geometry: Geometry? = when(val geometry = viewModel.geometry) {
            is MPPolygonGeometry -> geometry.toPolygon()
            is MPMultiPolygonGeometry -> geometry.toMultiPolygon()
            else -> return null
        }

        val feature = JsonObject()
        feature.addProperty(GeneralAttributes.LOCATIONID.attribute, viewModel.id)
        feature.addProperty("fillColor", viewModel.polygonFillColor)
        feature.addProperty(
            "fillOpacity",
            viewModel.polygonFillOpacity
        )
        feature.addProperty("strokeColor", viewModel.polygonStrokeColor)
        feature.addProperty(
            "strokeOpacity",
            viewModel.polygonStrokeOpacity
        )
        //Device independent scaling
        val dp = Resources.getSystem().displayMetrics.density
        // Divides by the density of Resources.getSystem(), that is the whole device, not any one
        // context. A strokeWidth of 4.0 at density 2.0 becomes 2.0.
        feature.addProperty("strokeWidth", viewModel.polygonStrokeWidth / dp)
        feature.addProperty("sortKey", viewModel.sortKey)

        return geometry.let { Feature.fromGeometry(it, feature, viewModel.id) }
    }

    /**
     * Calculate the hash of an area view model for change detection
     */
    internal fun calculateAreaViewModelHash(viewModel: MPViewMaker?): String? {
        // Returns null for exactly the view makers that createFloorplanFeature turns away, so the
        // hash and the features cover the same set. Fields are joined with "-", for example
        // "loc1-90233-#FFFFFF-1.0-#000000-1.0-2.0-5", and the geometry enters only through its
        // hashCode.
        if (viewModel == null || viewModel.locationType !=
            "floorPlan"
            || (viewModel.geometry !is MPPolygonGeometry && viewModel.geometry !is MPMultiPolygonGeometry)
        ) {
            return null
        }
        return listOf(
            viewModel.id,
            viewModel.geometry.hashCode(),
            viewModel.polygonFillColor,
            viewModel.polygonFillOpacity,
            viewModel.polygonStrokeColor,
            viewModel.polygonStrokeOpacity,
            viewModel.polygonStrokeWidth,
            viewModel.sortKey
        ).joinToString("-")
    }

    /**
     * Calculate the hash of a wall view model for change detection
     */
    private fun calculateWallViewModelHash(viewModel: MPViewMaker?): String? {
        // Only these four fields decide whether wallSource is rewritten. A new wall property added
        // in createWallFeature needs a matching entry here, or changes to it will not reach the
        // map.
        if (viewModel == null || viewModel.wallGeometry == null
        ) {
            return null
        }
        return listOf(
            viewModel.id,
            viewModel.wallGeometry.hashCode(),
            viewModel.wallHeight,
            viewModel.wallColor
        ).joinToString("-")
    }

    /**
     * Calculate the hash of an extrusion view model for change detection
     */
    internal fun calculateExtrusionViewModelHash(viewModel: MPViewMaker?): String? {
        // Like the wall hash, only the id, geometry hashCode, height and colour decide whether
        // extrusionSource is rewritten.
        if (viewModel == null || viewModel.extrusionGeometry == null) {
            return null
        }

        return listOf(
            viewModel.id,
            viewModel.extrusionGeometry.hashCode(),
            viewModel.extrusionHeight,
            viewModel.extrusionColor
        ).joinToString("-")
    }

    /**
     * Create features from a view model
     */
    private fun createFeatures(viewMaker: MPViewMaker?): List<Feature> {
        // The 2D model and area features get the id suffixes "2d" and "area", while the marker
        // uses the bare id. The three features of one location therefore stay distinct in
        // MIGeoJsonSource and in its id-based removes.
        val features = mutableListOf<Feature>()

        // Add 2D model feature if available
        create2DModelFeature(viewMaker)?.let { features.add(it) }

        // Add area feature if available
        createAreaFeature(viewMaker)?.let { features.add(it) }

        return features
    }

    /**
     * Create a 2D model feature
     */
    private fun create2DModelFeature(viewMaker: MPViewMaker?): Feature? {
        // Needs has2DModel to be true and an anchor; a null has2DModel counts as false.
        if (viewMaker?.has2DModel != true || viewMaker.anchor == null)
            return null
        val feature = JsonObject().apply {
            addProperty(GeneralAttributes.LOCATIONID.attribute, viewMaker.id)
            addProperty(GeneralAttributes.IS2DFEATURE.attribute, true)
            addProperty(GeneralAttributes.SELECTABLE.attribute, viewMaker.isSelectable)
            addProperty("model2DClickable", viewMaker.isModel2DClickable)
            addProperty("fillOpacity", 0.0)
            addProperty("strokeOpacity", 0.0)
            addProperty("is2DModel", true)
            addProperty("model2DImageId", viewMaker.model2DImageId)
            addProperty("model2DBearing", viewMaker.model2DBearing)
            addProperty("model2DScale", viewMaker.model2DScale)
            addProperty("elevated2DModel", viewMaker.isElevated2DModel)

            // This return leaves create2DModelFeature itself, not just the apply block, because
            // apply is inline. A model whose height and width are both 0 gets no feature.
            if (viewMaker.model2DHeightMeters == 0.0 && viewMaker.model2DWidthMeters == 0.0) {
                return null
            }

            val height = viewMaker.model2DHeightMeters
            val width = viewMaker.model2DWidthMeters
            // a and b are the half-width and half-height, and c and d both equal the
            // half-diagonal. The law of cosines in the right triangle a, b, c gives the angle
            // between the half-diagonal and the width axis in radians, and the factor
            // 57.29577951308232 (180/π) turns it into degrees.
            val a = width / 2.0
            val b = height / 2.0
            val c = Math.hypot(a, b)
            val d = Math.hypot(width, height) / 2.0
            val bearing: Double = viewMaker.model2DBearing
            val angle: Double =
                Math.acos((c.pow(2.0) + a.pow(2.0) - b.pow(2.0)) / (c * 2 * width / 2.0)) * 57.29577951308232
            // For width 4 and height 2: a=2, b=1, c=d≈2.236, and angle = acos(8 / 8.944) ≈ 26.57°.
            // With bearing 0 the corners lie 2.236 from the anchor at bearings 63.43°, 116.57°,
            // 243.43° and 296.57°, which gives offsets of 2 east 1 north, 2 east 1 south, 2 west 1
            // south and 2 west 1 north. A non-zero bearing turns all four together.
            val point1 =
                destinationPoint(viewMaker.anchor!!.toPoint(), d, 90 - angle + bearing)
            val point2 = destinationPoint(
                viewMaker.anchor!!.toPoint(),
                d,
                90 + angle + bearing
            )
            val point3 = destinationPoint(
                viewMaker.anchor!!.toPoint(),
                d,
                90 - angle + 180 + bearing
            )
            val point4 = destinationPoint(
                viewMaker.anchor!!.toPoint(),
                d,
                90 + angle + 180 + bearing
            )
            // point1 is repeated at the end because a GeoJSON ring must be closed.
            val coordinatesList = listOf(point1, point2, point3, point4, point1)

            val polygon = Polygon.fromLngLats(listOf(coordinatesList))
            // The sort key is the footprint's area from Turf in square metres, about 8 for the 4
            // by 2 example, so it grows with the model's size.
            addProperty(
                "sortKey",
                TurfMeasurement.area(Feature.fromGeometry(polygon))
            )
            // The properties are the JsonObject being built (this), and the id carries the "2d"
            // suffix.
            return Feature.fromGeometry(
                polygon, this, viewMaker.id + "2d"
            )
        }
    }

    /**
     * Great-circle destination on a sphere of radius TurfMeasurement.EARTH_RADIUS, so distance
     * must be in that constant's units; bearing is in degrees clockwise from north. From (0, 0)
     * with bearing 90 and distance 2.236, the angular distance is about 3.5e-7 rad, which gives a
     * longitude of about 2.01e-5° and a latitude of 0.
     */
    private fun destinationPoint(from: Point, distance: Double, bearing: Double): Point {
        val radianDistance = distance / TurfMeasurement.EARTH_RADIUS
        val radianBearing = Math.toRadians(bearing)
        val latitude1 = Math.toRadians(from.latitude())
        val longitude1 = Math.toRadians(from.longitude())
        val cosDistance = cos(radianDistance)
        val sinDistance = sin(radianDistance)
        val sinLatitude1 = sin(latitude1)
        val projectedDistance = sinDistance * cos(latitude1)
        val sinLatitude2 = cosDistance * sinLatitude1 + cos(radianBearing) * projectedDistance
        val longitude2 = longitude1 + atan2(
            projectedDistance * sin(radianBearing),
            cosDistance - sinLatitude1 * sinLatitude2
        )
        val latitude2 = asin(sinLatitude2)

        return Point.fromLngLat(Math.toDegrees(longitude2), Math.toDegrees(latitude2))
    }
    /**
     * Create an area feature
     */
    private fun createAreaFeature(viewModel: MPViewMaker?): Feature? {
        // Early return if viewModel or geometry is null
        if (viewModel?.geometry == null ||
            viewModel.isPolygonVisible != true
            || viewModel.locationType == "floorPlan"
        ) {
            // isPolygonVisible != true also turns away null. floorPlan locations go to
            // createFloorplanFeature instead.
            return null
        }

        // Polygon content
        val geometry: Geometry? = when(val geometry = viewModel.geometry) {
            is MPPolygonGeometry -> geometry.toPolygon()
            is MPMultiPolygonGeometry -> geometry.toMultiPolygon()
            else -> return null
        }

        val feature = JsonObject().apply {
            addProperty(GeneralAttributes.LOCATIONID.attribute, viewModel.id)
            addProperty(GeneralAttributes.ISPOLYGON.attribute, true)
            addProperty(GeneralAttributes.SELECTABLE.attribute, viewModel.isSelectable)
            // ISCLIPLAYER feeds clipLayer's filter. A location clips 3D models only while its
            // polygon is visible, because without isPolygonVisible set to true no area feature
            // exists.
            addProperty(GeneralAttributes.ISCLIPLAYER.attribute, viewModel.isClipMapModels)
            addProperty("fillColor", viewModel.polygonFillColor)
            addProperty("fillOpacity", viewModel.polygonFillOpacity)
            addProperty("strokeColor", viewModel.polygonStrokeColor)
            addProperty("strokeOpacity", viewModel.polygonStrokeOpacity)
            //Width in Android device independent pixels
            val dp = Resources.getSystem().displayMetrics.density
            addProperty("strokeWidth", viewModel.polygonStrokeWidth / dp)
            addProperty("sortKey", viewModel.sortKey)
        }


        return geometry?.let { Feature.fromGeometry(it, feature, viewModel.id + "area") }
    }

    /**
     * Create a marker feature
     */
    internal fun createMarkerFeature(viewMaker: MPViewMaker?): Feature? {
        // Early return if requirements are not met
        if (viewMaker == null || (!viewMaker.hasMarker && viewMaker.label.isNullOrEmpty() &&
                    viewMaker.graphicImageId.isNullOrEmpty() && !viewMaker.has3DModel) ||
            viewMaker.anchor == null
        ) {
            // A view maker needs an anchor and at least one of a marker, a non-empty label, a
            // graphic image id or a 3D model; otherwise there is nothing to draw at its point and
            // it gets no feature.
            return null
        }

        // Initialize feature properties
        val feature = JsonObject().apply {
            addProperty(GeneralAttributes.LOCATIONID.attribute, viewMaker.id)
            addProperty(GeneralAttributes.ISFEATURE.attribute, true)
            addProperty(GeneralAttributes.SELECTABLE.attribute, viewMaker.isSelectable)
            addProperty("clickable", viewMaker.isMarkerClickable)

            // Marker properties
            addProperty("iconId", viewMaker.iconId)
            addProperty("iconOpacity", viewMaker.iconOpacity)
            // formattedLabel feeds the text of poiLayer, poiNoCollisionLayer, flatLabelLayer and
            // both graphic label layers; labelType, hasCollision and labelGraphicId decide which
            // of them draws it.
            addProperty("formattedLabel", viewMaker.label)
            addProperty("labelMaxWidth", viewMaker.labelMaxWidth)
            addProperty("labelAnchor", viewMaker.labelAnchor)
            addProperty("sortKey", viewMaker.sortKey)
            addProperty("isSelected", viewMaker.isSelected)
            // hasCollision picks between poiLayer and poiNoCollisionLayer, and between the two
            // graphic label layers.
            addProperty("hasCollision", viewMaker.hasCollision)
            addProperty("iconPlacement", viewMaker.iconPlacement)
            // Written only when true, so features without a marker lack the key altogether.
            if (viewMaker.hasMarker) {
                addProperty("hasMarker", true)
            }

            // Label offset
            val labelOffsetArray = JsonArray().apply {
                viewMaker.labelOffset?.forEach { offset ->
                    add(offset)
                }
            }
            // The key "labelOffSet" must match the textOffset expression in the two POI layers.
            add("labelOffSet", labelOffsetArray)

            // Label properties
            addProperty("labelBearing", viewMaker.labelBearing)
            // typeValue "flat" routes the label to flatLabelLayer and blanks it in the POI layers.
            addProperty("labelType", viewMaker.labelType.typeValue)
            addProperty("labelSize", viewMaker.labelTextSize)
            addProperty("labelColor", viewMaker.labelTextColor)
            addProperty("labelOpacity", viewMaker.labelOpacity)
            addProperty("labelHaloColor", viewMaker.labelHaloColor)
            addProperty("labelHaloWidth", viewMaker.labelHaloWidth)
            addProperty("labelHaloBlur", viewMaker.labelHaloBlur)
            addProperty("labelGraphicId", viewMaker.graphicImageId)

            // 3D Model attributes
            if (viewMaker.has3DModel) {
                // IS3DFEATURE is what model3DLayer filters on. model3DId must match an id that
                // updateModels adds to the style from this view maker.
                addProperty(GeneralAttributes.IS3DFEATURE.attribute, true)
                addProperty("model3DId", viewMaker.model3DId)
                addProperty("model3DClickable", viewMaker.isModel3DClickable)

                // Rotation array
                val rotationArray = JsonArray().apply {
                    // Each value becomes a float in the JSON array; a null rotation or scale list
                    // gives an empty array.
                    viewMaker.model3DRotation?.forEach { rotation ->
                        add(rotation.toFloat())
                    }
                }
                add("model3DRotation", rotationArray)

                // Scale array
                val scaleArray = JsonArray().apply {
                    viewMaker.model3DScale?.forEach { scale ->
                        add(scale.toFloat())
                    }
                }
                add("model3DScale", scaleArray)
            }
        }

        // Create and return the Point feature
        return Feature.fromGeometry(viewMaker.anchor!!.toPoint(), feature, viewMaker.id)
    }

    /**
     * Add style images dynamically
     */
    private suspend fun updateIcons(locationViewModels: List<MPViewMaker?>?) {
        // Works in two passes: first it removes images that no view maker names any more, then it
        // adds the missing ones. The ids in use come from iconId, graphicImageId and
        // model2DImageId.
        val validImageIds = HashSet<String>()
        var currentImageIds: HashSet<String>? = null
        // The copy is taken under lock, so the removal loop below works on a snapshot while the
        // style's unused-image callback may still change styleImageIds.
        synchronized(lock) {
            currentImageIds = HashSet(styleImageIds)
        }

        // Collect all image ids that are still in use
        locationViewModels?.forEach { viewMaker ->
            viewMaker?.let {
                it.iconId?.let { iconId -> validImageIds.add(iconId) }

                //add the graphic image to preserve it when removing unusedImages
                val graphicImageId = it.graphicImageId
                if (!graphicImageId.isNullOrEmpty()) {
                    validImageIds.add(graphicImageId)
                }
                val model2DImageId = it.model2DImageId
                if (!model2DImageId.isNullOrEmpty()) {
                    validImageIds.add(model2DImageId)
                }
            }
        }

        // Remove images that are no longer in use
        currentImageIds?.minus(validImageIds)?.forEach { imageId ->
            withContext(mainDispatcher) {
                // Each removal switches to mainDispatcher on its own. Afterwards the id leaves
                // styleImageIds, so a view maker that names it again later gets the image added
                // anew.
                mapProvider.style?.removeStyleImage(imageId)
            }
            synchronized(lock) {
                styleImageIds.remove(imageId)
            }
        }

        // Add images that are not in the style yet
        locationViewModels?.forEach { viewMaker ->
            viewMaker?.let {
                var isModified = false

                // Check if the icon image needs to be added
                val iconId = it.iconId
                if (iconId != null) {
                    // Checking and claiming happen in one locked step, so two paths cannot both
                    // decide to add the same id. The add itself runs after the lock is released,
                    // on mainDispatcher, because a suspending call is not allowed inside
                    // synchronized.
                    synchronized(lock) {
                        // The id is claimed only when the bitmap exists, so a view maker without
                        // an image leaves the id free for a later render that has one.
                        if (!styleImageIds.contains(iconId) && it.image != null) {
                            styleImageIds.add(iconId)
                            isModified = true
                        }
                    }

                    if (isModified) {
                        val image = it.image
                        if (image != null) {
                            withContext(mainDispatcher) {
                                mapProvider.style?.addImage(iconId, image)
                            }
                        }
                    }
                }

                // Reset so the flag from the icon step does not carry over into the graphic step.
                isModified = false

                // Check if the graphic image needs to be added
                val graphicImageId = it.graphicImageId
                if (graphicImageId != null) {
                    synchronized(lock) {
                        if (!styleImageIds.contains(graphicImageId) && it.graphicImage != null) {
                            styleImageIds.add(graphicImageId)
                            isModified = true
                        }
                    }

                    if (isModified) {
                        val graphicImage = it.graphicImage
                        if (graphicImage != null) {
                            withContext(mainDispatcher) {
                                val labelGraphic = viewMaker.labelGraphic ?: return@withContext
                                // Label graphics go through addStyleImage with stretch and content
                                // areas, which iconTextFit BOTH in the graphic label layers uses
                                // to stretch the image around its text.
                                addStyleImage(
                                    graphicImageId,
                                    graphicImage,
                                    arrayToImageStretch(labelGraphic.stretchX),
                                    arrayToImageStretch(labelGraphic.stretchY),
                                    arrayToImageContent(labelGraphic.content)
                                )
                            }
                        }
                    }
                }

                // Reset again before the 2D model image step, for the same reason as above.
                isModified = false

                // Check if the 2D model image needs to be added
                val model2DImageId = it.model2DImageId
                if (model2DImageId != null) {
                    synchronized(lock) {
                        if (!styleImageIds.contains(model2DImageId)) {
                            styleImageIds.add(model2DImageId)
                            isModified = true
                        }
                    }

                    if (isModified) {
                        val model2DImage = it.model2DImage
                        if (model2DImage != null) {
                            withContext(mainDispatcher) {
                                mapProvider.style?.addImage(model2DImageId, model2DImage)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Set icon and text collision behaviour of a symbol layer
     */
    internal fun applyOverlap(layer: SymbolLayer, collisionHandling: MPCollisionHandling) {
        // When MPDebugLog.isRenderAll is set, the configured mode is skipped and control falls
        // through to the show-everything settings at the end.
        if (!MPDebugLog.isRenderAll) {
            when (collisionHandling) {
                // Every symbol is drawn, and none blocks another.
                MPCollisionHandling.ALLOW_OVERLAP -> {
                    layer.iconOptional(false)
                    layer.textOptional(false)
                    layer.iconAllowOverlap(true)
                    layer.textAllowOverlap(true)
                    layer.iconIgnorePlacement(true)
                    layer.textIgnorePlacement(true)
                    return
                }
                // Neither part is optional, so the icon and its label are shown or hidden
                // together: if either collides, both go.
                MPCollisionHandling.REMOVE_ICON_AND_LABEL -> {
                    layer.iconOptional(false)
                    layer.textOptional(false)
                    layer.iconAllowOverlap(false)
                    layer.textAllowOverlap(false)
                    layer.iconIgnorePlacement(false)
                    layer.textIgnorePlacement(false)
                    return
                }
                // textOptional true lets the icon stay when only its label collides, so labels
                // disappear first.
                MPCollisionHandling.REMOVE_LABEL_FIRST -> {
                    layer.iconOptional(false)
                    layer.textOptional(true)
                    layer.iconAllowOverlap(false)
                    layer.textAllowOverlap(false)
                    layer.iconIgnorePlacement(false)
                    layer.textIgnorePlacement(false)
                    return
                }
                // iconOptional true lets the label stay when only its icon collides, so icons
                // disappear first.
                MPCollisionHandling.REMOVE_ICON_FIRST -> {
                    layer.iconOptional(true)
                    layer.textOptional(false)
                    layer.iconAllowOverlap(false)
                    layer.textAllowOverlap(false)
                    layer.iconIgnorePlacement(false)
                    layer.textIgnorePlacement(false)
                    return
                }
                else -> return
            }
        }
        // Render everything when debugging
        layer.iconOptional(false)
        layer.textOptional(false)
        layer.iconAllowOverlap(true)
        layer.textAllowOverlap(true)
        layer.iconIgnorePlacement(true)
        layer.textIgnorePlacement(true)
    }

    // Stretchable parts of a 9-patch image
    internal fun arrayToImageStretch(
        stretches: Array<IntArray>
    ): List<ImageStretches> {
        // Each inner array gives a [start, end] pixel range; [[10, 20], [40, 50]] becomes two
        // stretch zones. Only the first two values of each inner array are read.
        val imageStretches: MutableList<ImageStretches> = mutableListOf()
        for (stretch in stretches) {
            imageStretches.add(ImageStretches(stretch[0].toFloat(), stretch[1].toFloat()))
        }
        return imageStretches
    }

    // Content area of 9-patch image
    internal fun arrayToImageContent(imageContent: IntArray): ImageContent {
        // Reads four values in ImageContent's left, top, right, bottom order; for example, [8, 8,
        // 56, 24] marks the box the label text has to fit inside.
        return ImageContent(
            imageContent[0].toFloat(), imageContent[1].toFloat(),
            imageContent[2].toFloat(), imageContent[3].toFloat()
        )
    }

    internal fun addStyleImage(
        id: String,
        image: Bitmap,
        imageStretchesWidth: List<ImageStretches>,
        imageStretchesHeight: List<ImageStretches>,
        imageContent: ImageContent
    ) {
        // A pixel ratio of 1.0 and sdf set to false add the bitmap as a plain image, together with
        // the stretch zones and content box the graphic label layers fit text into.
        mapProvider.style?.addStyleImage(
            id,
            1.0f,
            toImage(image),
            false,
            imageStretchesWidth,
            imageStretchesHeight,
            imageContent
        )
    }

    // Image pixel data
    private fun toImage(image: Bitmap): Image {
        // The direct buffer is sized to the bitmap's byteCount and receives the raw pixels in the
        // bitmap's own layout, which the Image then wraps with the bitmap's width and height.
        val buffer = ByteBuffer.allocateDirect(image.byteCount)
        image.copyPixelsToBuffer(buffer)
        return Image(image.width, image.height, DataRef(buffer))
    }

    /**
     * Each ring is a list of [longitude, latitude] pairs read by index 0 and 1; rings keep their
     * order, so the first ring stays first as GeoJSON expects for the outer boundary.
     */
    private fun MPPolygonGeometry.toPolygon(): Polygon {
        val coords: MutableList<List<Point>> = ArrayList()

        this.coordinates.forEach { outer ->
            val inner = ArrayList<Point>(outer.size)
            outer.forEach {
                inner.add(Point.fromLngLat(it.get(0), it.get(1)))
            }
            coords.add(inner)
        }
        return com.mapbox.geojson.Polygon.fromLngLats(coords)
    }

    /**
     * One more level of nesting than toPolygon: polygons, then rings, then [longitude, latitude]
     * pairs, each level kept in order.
     */
    private fun MPMultiPolygonGeometry.toMultiPolygon(): MultiPolygon {
        val coords: MutableList<List<List<Point>>> = ArrayList()

        this.coordinates.forEach { outer ->
            val polygon = ArrayList<List<Point>>(outer.size)
            outer.forEach { geometry ->
                val inner = ArrayList<Point>(geometry.size)
                geometry.forEach {
                    inner.add(Point.fromLngLat(it.get(0), it.get(1)))
                }
                polygon.add(inner)
            }
            coords.add(polygon)
        }
        return MultiPolygon.fromLngLats(coords)
    }

    /**
     * Reads only the provider's selection and mCurrentFeatureCollection; when nothing is selected
     * or the location is unknown, nothing is shown.
     */
    internal fun showSelectedInfoWindow() {
        var feature: Feature? = null
        val location = QuadaRix.getLocationById(mapProvider.selectedLocation?.first)
        // selectedLocation pairs an id with a flag. The window is shown only when the flag is true
        // and QuadaRix knows the location.
        if (location != null && mapProvider.selectedLocation?.second == true) {
            feature = mCurrentFeatureCollection?.features()
                ?.firstOrNull { feature ->
                    feature.getStringProperty(GeneralAttributes.LOCATIONID.attribute) == mapProvider.selectedLocation?.first
                }
            if (feature != null) {
                val id = feature.getStringProperty(GeneralAttributes.LOCATIONID.attribute)
                val iconId = feature.getStringProperty("iconId")
                val geometry = feature.geometry()
                val iconPlacement = feature.getStringProperty("iconPlacement")
                // All four values are needed. Area and 2D model features lack iconId and
                // iconPlacement, so only a marker feature can open the window, which is then
                // anchored at the marker's point.
                if (id != null && iconId != null && geometry != null && iconPlacement != null) {
                    mapProvider.showInfoWindow(id, iconId, geometry, iconPlacement)
                }
            }
        }
    }

    /**
     * zoom22Scale is the zoom-0 factor in the size interpolations of both 2D model layers and
     * flatLabelLayer.
     */
    companion object DraculaExportBuilders {
        // Scale of zoom level 0 relative to zoom level 22 (2^-22)
        private const val zoom22Scale = 2.384185791015625e-07

        object LabelOffsetLiteral {
            fun buildLabelOffset(builder: Expression.ExpressionBuilder): Unit {
                builder.literal("labelOffSet")
            }
        }

        object PolygonOrClipFlagsCheck {
            fun buildFlagsAll(builder: Expression.ExpressionBuilder) {
                builder.eq(IsPolygonCheck::buildIsPolygonEq)
                builder.eq(IsClipLayerCheck::buildIsClipLayerEq)
            }

            object IsPolygonCheck {
                fun buildIsPolygonEq(builder: Expression.ExpressionBuilder) {
                    builder.get(IsPolygonAttribute::buildIsPolygonGet)
                    builder.literal(true)
                }

                object IsPolygonAttribute {
                    fun buildIsPolygonGet(builder: Expression.ExpressionBuilder) {
                        builder.literal(GeneralAttributes.ISPOLYGON.getAttribute())
                    }
                }
            }

            object IsClipLayerCheck {
                fun buildIsClipLayerEq(builder: Expression.ExpressionBuilder) {
                    builder.get(IsClipLayerAttribute::buildIsClipLayerGet)
                    builder.literal(true)
                }

                object IsClipLayerAttribute {
                    fun buildIsClipLayerGet(builder: Expression.ExpressionBuilder) {
                        builder.literal(GeneralAttributes.ISCLIPLAYER.getAttribute())
                    }
                }
            }
        }

        object LabelOpacityLiteral2 {
            fun buildLabelOpacity(builder: Expression.ExpressionBuilder): Unit {
                builder.literal("labelOpacity")
            }
        }

        object Is3DFeatureCheck {
            fun buildIs3DEq(builder: Expression.ExpressionBuilder) {
                builder.get(Is3DFeatureAttribute::buildIs3DGet)
                builder.literal(true)
            }

            object Is3DFeatureAttribute {
                fun buildIs3DGet(builder: Expression.ExpressionBuilder) {
                    builder.literal(GeneralAttributes.IS3DFEATURE.getAttribute())
                }
            }
        }

        object IconIdImage {
            fun buildIconImage(builder: Expression.ImageBuilder) {
                builder.get(IconIdLiteral::buildIconIdGet)
            }

            object IconIdLiteral {
                fun buildIconIdGet(builder: Expression.ExpressionBuilder) {
                    builder.literal("iconId")
                }
            }
        }

        object TwoDFeatureCheck {
            fun buildTwoDFlags(builder: Expression.ExpressionBuilder) {
                builder.eq(Is2DFeatureCheck::buildIs2DEq)
                builder.eq(Elevated2DModelCheck::buildElevatedEq)
            }

            object Is2DFeatureCheck {
                fun buildIs2DEq(builder: Expression.ExpressionBuilder) {
                    builder.get(Is2DFeatureAttribute::buildIs2DGet)
                    builder.literal(true)
                }

                object Is2DFeatureAttribute {
                    fun buildIs2DGet(builder: Expression.ExpressionBuilder) {
                        builder.literal(GeneralAttributes.IS2DFEATURE.getAttribute())
                    }
                }
            }

            object Elevated2DModelCheck {
                fun buildElevatedEq(builder: Expression.ExpressionBuilder) {
                    builder.get(Elevated2DModelLiteral::buildElevatedGet)
                    builder.literal(true)
                }

                object Elevated2DModelLiteral {
                    fun buildElevatedGet(builder: Expression.ExpressionBuilder) {
                        builder.literal("elevated2DModel")
                    }
                }
            }
        }

        object SortKeyLiteral3 {
            fun buildSortKey(builder: Expression.ExpressionBuilder): Unit {
                builder.literal("sortKey")
            }
        }

        object Model3DIdLiteral {
            fun buildModel3DId(builder: Expression.ExpressionBuilder): Unit {
                builder.literal("model3DId")
            }
        }

        object IconOpacityLiteral {
            fun buildIconOpacity(builder: Expression.ExpressionBuilder): Unit {
                builder.literal("iconOpacity")
            }
        }

        class FeatureCollectionSource(
            private val collection: FeatureCollection
        ) {
            fun buildSource(builder: GeoJsonSource.Builder): Unit {
                builder.featureCollection(collection)
                builder.tolerance(0.0)
            }
        }
    }

}

/*
 * Shows a raster tile overlay on a Mapbox style. When the style is ready, onStyleLoaded builds one
 * tile URL: a local file pattern when offline tiles exist, otherwise the provider's remote
 * template with version, style and floor filled in. It then adds a raster source and a raster
 * layer that share one random UUID as their ID. setVisible adds or removes only the layer, and
 * remove() also drops the source. The visible flag starts false and changes only through
 * setVisible; the style-load path adds the layer without touching it.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.LayerPosition
import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.expressions.dsl.generated.interpolate
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.layers.LayerUtils
import com.mapbox.maps.extension.style.layers.generated.RasterLayer
import com.mapbox.maps.extension.style.sources.SourceUtils
import com.mapbox.maps.extension.style.sources.TileSet
import com.mapbox.maps.extension.style.sources.generated.RasterSource
import com.quadarix.core.models.MPITileOverlay
import com.quadarix.core.models.MPTileOverlayOptions
import java.util.UUID

internal class TileOverlay(
	private val map: MapProvider,
	private val options: MPTileOverlayOptions
) : MPITileOverlay {
	private var visible = false
	private var rasterLayer: RasterLayer? = null
	private var rasterSource: RasterSource? = null
	/**
	 * One ID for both source and layer, so the same string finds, adds and removes each of them.
	 */
	private val mUUID = UUID.randomUUID()

	private val tileSize = 512L
	private val fadeDuration = 200L
	private val maxOpacity = 100

	init {
		// The style callback goes through the companion function, which works on this overlay's
		// private state.
		map.getStyle { onStyleLoaded(this, it) }
	}

	/**
	 * Only the layer goes; the source stays so a later setVisible(true) can add a layer that reads
	 * from it again.
	 */
	override fun clearTileCache() {
		map.map?.style?.removeStyleLayer(mUUID.toString())
		rasterLayer = null
	}

	override fun isVisible(): Boolean {
		return visible
	}

	override fun remove() {
		// The layer is removed before the source it reads from.
		clearTileCache()
		map.map?.style?.removeStyleSource(mUUID.toString())
		rasterSource = null
	}

	override fun setVisible(visible: Boolean) {
		// With no loaded style this returns before the flag is updated.
		val style = map.map?.style ?: return

		this.visible = visible

		// The existence check keeps repeated setVisible(true) calls from adding a second layer
		// with the same ID.
		if (visible && !style.styleLayerExists(mUUID.toString())) {
			addRasterLayer(style)
		} else {
			if (!visible) {
				style.removeStyleLayer(mUUID.toString())
			}
		}
	}

	private fun addRasterLayer(style: Style) {
		rasterLayer = RasterLayer(mUUID.toString(), mUUID.toString())
		rasterLayer?.slot("middle")

		// Opacity rises linearly with zoom: with a transition level of 18 it is 0 at zoom 18, 0.5
		// at 18.5 and 1 at 19.
		rasterLayer?.rasterOpacity(
			interpolate {
				linear()
				zoom()
				stop {
					literal(map.quadaRixTransitionLevel)
					literal(0)
				}
				stop {
					literal(map.quadaRixTransitionLevel + 1)
					literal(1)
				}
			}
		)

		rasterLayer?.let {
			addLayerIfExists(style, it, "areaFillLayer")
		}
	}

	private fun addLayerIfExists(style: Style, layer: Layer, layerId: String) {
		with(style) {
			if (styleLayerExists(layerId)) {
				// The layer is placed below the given layer; when that layer is absent nothing is
				// added, though rasterLayer stays set.
				LayerUtils.addPersistentLayer(style, layer, LayerPosition(null, layerId, null))
			}
		}
	}

	companion object {
		private fun onStyleLoaded(tileOverLay: TileOverlay, style: Style) {
			with(tileOverLay) {
				if (style.styleLayerExists(mUUID.toString())) {
					// The layer has already been added to this style.
					return
				}

				var tilesUrlTemplate = options.tileProvider.tilesUrlTemplate
				val styleName = options.tileProvider.mapStyle + "_X2"
				val tileSetVersion = options.tileProvider.tileSetVersion
				val floorIndex = options.tileProvider.floorIndex
				// Every "/digits/" path segment becomes the tile set version, e.g. "/3/" with
				// version 7 turns into "/7/".
				tilesUrlTemplate = tilesUrlTemplate
					.replace(Regex("/([0-9])+/"), "/$tileSetVersion/")
					.replace("{style}", styleName)
					.replace("{floor}", floorIndex.toString())

				val urls = listOf(
					when (options.tileProvider.hasOfflineTiles()) {
						true ->
							"file:/" + options.tileProvider.localTilesPath +
									"/v{version}_l{floor}_z{z}_x{x}_y{y}.png"
										.replace("{version}", tileSetVersion.toString())
										.replace("{style}", styleName)
										.replace("{floor}", floorIndex.toString())

						false -> tilesUrlTemplate
					}
				)

				// A minimal TileJSON 2.1.0 document carrying the single URL.
				val tileSet = TileSet.Builder("{\"tilejson\": \"2.1.0\"}", urls).build()

				if (style.styleSourceExists(mUUID.toString()) &&
					style.styleLayerExists(mUUID.toString())
				) {
					return
				}

				rasterSource = RasterSource.Builder(mUUID.toString())
					.tileSet(tileSet)
					.tileSize(tileSize)
					.build()

				// Volatile tiles are not kept in Mapbox's local tile cache.
				rasterSource?.volatile_(true)

				rasterSource?.let { rasterSource ->
					SourceUtils.addSource(style, rasterSource)
					addRasterLayer(style)
				}
			}
		}
	}
}

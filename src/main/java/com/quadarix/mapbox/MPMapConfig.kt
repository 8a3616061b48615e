package com.quadarix.mapbox

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.quadarix.core.MPClusterIconAdapter
import com.quadarix.core.MPFloorSelectorInterface
import com.quadarix.core.MPIMapConfig
import com.quadarix.core.MPSelectionMode
import com.quadarix.core.models.IInfoWindowAdapter
import com.quadarix.core.models.MPIMapProvider
import com.quadarix.mapbox.internal.MapProvider

open class MPMapConfig: MPIMapConfig() {

    /**
     * Class to build MPMapConfig instance.
     * @param context Android [Context]
     * @param mapView Mapbox [com.mapbox.maps.MapView]
     */
    class Builder(context: Context, private val mapboxMap: MapboxMap, mapView: MapView, private val apiKey: String, private val useQuadaRixStyle: Boolean = true): MPIMapConfig.Builder(context, mapView) {

        /**
         * Default zoom passed to MapProvider as the transition level when
         * setQuadaRixTransitionLevel is not called.
         */
        private var transitionZoom: Double = 17.0
        /**
         * Null means the caller never chose; the value goes to MapProvider unchanged, so null and
         * false stay distinct.
         */
        private var mapMarkersVisible: Boolean? = null
        private var roadLabelsVisible: Boolean? = null

        /**
         * MPMapConfig.Builder constructor
         * @param activity
         * @param apiKey QuadaRix API key.
         * @param useQuadaRixStyle If set, QuadaRix styling will be applied.
         */
        constructor(activity: Activity, mapboxMap: MapboxMap, mapView: MapView, apiKey: String, useQuadaRixStyle: Boolean = true) : this(activity as Context, mapboxMap, mapView, apiKey, useQuadaRixStyle)

        /**
         * Creates the Mapbox map provider for this configuration.
         */
        override fun buildProvider(): MPIMapProvider = MapProvider(
            mapboxMap,
            mMapView as MapView,
            mContext,
            apiKey,
            useQuadaRixStyle,
            transitionZoom,
            mapMarkersVisible,
            roadLabelsVisible,
        )

        // The setters below are overridden so the builder chain keeps this builder type.
        override fun setBuildingSelectionMode(mode: MPSelectionMode): MPIMapConfig.Builder {
            // Unlike the setters further down, these four declare MPIMapConfig.Builder as return
            // type, so a chain continuing after them sees only base-builder methods.
            return super.setBuildingSelectionMode(mode) as Builder
        }

        override fun setFloorSelectionMode(mode: MPSelectionMode): MPIMapConfig.Builder {
            return super.setFloorSelectionMode(mode) as Builder
        }

        override fun setInitialFloorIndex(initialFloorIndex: Int?): MPIMapConfig.Builder {
            return super.setInitialFloorIndex(initialFloorIndex) as Builder
        }

        override fun setMapFont(typeface: Typeface): MPIMapConfig.Builder {
            return super.setMapFont(typeface) as Builder
        }

        /**
         * The value is stored without range checks and is read only when build creates the
         * provider.
         */
        fun setQuadaRixTransitionLevel(zoomTo: Double):Builder {
            transitionZoom = zoomTo
            return this
        }

        /**
         * The visibility of certain map elements provided by the base map.
         * @param show Sets the visibility of certain map elements provided by the base map.
         */
        fun showMapMarkers(show: Boolean?):Builder {
            // Passing null resets the choice to unset rather than hiding the markers.
            mapMarkersVisible = show
            return this
        }

        /**
         * The visibility of the road labels provided by the base map.
         * @param show Sets the visibility of the road labels or names.
         */
        fun showRoadLabels(show: Boolean?):Builder {
            roadLabelsVisible = show
            return this
        }

        /**
         * Build the [MPMapConfig] using the [MPIMapConfig.Builder] builder.
         */
        override fun build(): MPMapConfig {
            // The provider is assigned to mMap before iBuild runs, and each build call creates a
            // new MapProvider from the current builder values.
            mMap = buildProvider()
            // The cast holds only if iBuild returns the MPMapConfig instance passed to it.
            return iBuild(MPMapConfig()) as MPMapConfig
        }

        override fun setClusterIconAdapter(imageAdapter: MPClusterIconAdapter):Builder {
            return super.setClusterIconAdapter(imageAdapter) as Builder
        }

        override fun setFloorSelector(customFloorSelector: MPFloorSelectorInterface):Builder {
            return super.setFloorSelector(customFloorSelector) as Builder
        }

        override fun setInfoWindowAdapter(adapter: IInfoWindowAdapter):Builder {
            return super.setInfoWindowAdapter(adapter) as Builder
        }

        @Deprecated("since 4.3.0")
        override fun setMapLabelFont(typeface: Typeface, color: String, showHalo: Boolean):Builder {
            return super.setMapLabelFont(typeface, color, showHalo) as Builder
        }

        @Deprecated("since 4.3.0")
        override fun setMapLabelTextSize(textSize: Int):Builder {
            return super.setMapLabelTextSize(textSize) as Builder
        }

        override fun setShowFloorSelector(show: Boolean):Builder {
            return super.setShowFloorSelector(show) as Builder
        }

        override fun setShowInfoWindowOnLocationClicked(show: Boolean):Builder {
            return super.setShowInfoWindowOnLocationClicked(show) as Builder
        }

        override fun setShowUserPosition(show: Boolean):Builder {
            return super.setShowUserPosition(show) as Builder
        }

        override fun setTileFadeInEnabled(enableFadeIn: Boolean):Builder {
            return super.setTileFadeInEnabled(enableFadeIn) as Builder
        }
    }

    /**
     * The as? cast skips destroyMap for providers that are not MapProvider; clearing mMap makes a
     * second destroy call do nothing.
     */
    override fun destroy() {
        (mMap as? MapProvider)?.destroyMap(mapView)
        mMap = null
    }
}

package com.quadarix.mapbox.internal

import com.mapbox.geojson.Point
import com.mapbox.maps.plugin.gestures.GesturesUtils
import com.quadarix.core.MPBuilding
import com.quadarix.core.MPFloor
import com.quadarix.core.MPLocation
import com.quadarix.core.models.IOnMapClickListener
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Registers map-click listeners and dispatches results */
internal class MapClickRegistration(
    private val listener: IOnMapClickListener?,
    private val provider: MapProvider
) {
    fun register() {
        // Registration happens only here, so a null listener or a map that is not ready yet means
        // clicks are never handled.
        if (listener == null || provider.mapboxMap == null) return
        GesturesUtils.addOnMapClickListener(provider.mapboxMap!!) { point ->
            handleMapClick(provider, listener, point)
        }
    }

    private fun handleMapClick(provider: MapProvider, listener: IOnMapClickListener, point: Point): Boolean {
        provider.mapboxMap?.let { map ->
            CoroutineScope(provider.ioDispatcher).launch {
                // The four lookups each count down once; the result is dispatched after all of them
                val latch = CountDownLatch(4)
                var locationR: MPLocation? = null
                var building: MPBuilding? = null
                var location: MPLocation? = null
                var floor: MPFloor? = null
                var floorQuery: MPFloor? = null
                // All four lookups run in order in one main-dispatcher block, because the renderer
                // and layer calls are made from the main dispatcher.
                withContext(provider.mainDispatcher) {
                    locationR = provider.webRenderer?.getQuadaRixLocationAt(point)
                    latch.countDown()
                    floorQuery = provider.quadaRixLayer?.getFloorAt(map, point)
                    // With no floor under the point, fall back to the active floor. The building
                    // lookup still uses floorQuery, so that fallback never yields a building.
                    floor = if (floorQuery == null) provider.quadaRixLayer?.getActiveFloor() else floorQuery
                    latch.countDown()
                    val buildingName = floorQuery?.buildingName
                    building = buildingName?.let { provider.webRenderer?.getBuildingByName(it) }
                    latch.countDown()
                    location = provider.webRenderer?.getQuadaRixLocationAt(point, true)
                    latch.countDown()
                }
                withContext(provider.ioDispatcher) { latch.await() }
                // Priority: location found with the true flag, then building, then the plain
                // location, then floor. The listener gets a bare coordinate only when all are
                // null.
                if (location != null) {
                    withContext(provider.mainDispatcher) {
                        provider.webRenderer?.positionInfoWindow(location?.position!!)
                        provider.webRenderer?.didTapAt(location!!, floorQuery)
                    }
                } else if (building != null) {
                    withContext(provider.mainDispatcher) {
                        provider.webRenderer?.didTapBuilding(building!!)
                    }
                } else if (locationR != null) {
                    withContext(provider.mainDispatcher) {
                        provider.webRenderer?.didTapLocation(locationR!!)
                    }
                } else if (floor != null) {
                    withContext(provider.mainDispatcher) {
                        provider.webRenderer?.didTapFloor(floor!!)
                    }
                } else {
                    withContext(provider.mainDispatcher) {
                        listener.onMapClick(point.latitude(), point.longitude(), null, null, null)
                    }
                }
            }
        }
        // The lookups finish asynchronously, so the click is reported as not consumed and other
        // map click listeners still receive it.
        return false
    }
}

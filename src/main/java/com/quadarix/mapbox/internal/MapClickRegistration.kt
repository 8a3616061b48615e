package com.quadarix.mapbox.internal

import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.maps.plugin.gestures.GesturesUtils
import com.quadarix.core.models.IOnMapClickListener
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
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
        if (listener == null || provider.map == null) return
        GesturesUtils.addOnMapClickListener(provider.map!!) { point ->
            handleMapClick(provider, listener, point)
        }
    }

    private fun handleMapClick(provider: MapProvider, listener: IOnMapClickListener, point: Point): Boolean {
        provider.map?.let { map ->
            CoroutineScope(provider.ioDispatcher).launch {
                // The four queries each count down once (a hit counts the rest); the result is
                // dispatched after all of them
                val latch = CountDownLatch(4)
                val feature = Ref.ObjectRef<Feature?>()
                val locationId = Ref.ObjectRef<String?>()
                val areaLocationId = Ref.ObjectRef<String?>()
                val model3DLocationId = Ref.ObjectRef<String?>()
                val clickableLocationId = Ref.ObjectRef<String?>()
                // The queries are made from the main dispatcher, where the map is used.
                withContext(provider.mainDispatcher) {
                    ClickQueryLambda(
                        map, point, provider, feature, locationId, latch,
                        areaLocationId, model3DLocationId, clickableLocationId
                    ).invoke()
                }
                withContext(provider.ioDispatcher) { latch.await() }
                // Priority: a marker or label, then a 2D model, then a 3D model, then an extrusion
                // or wall. The listener gets the bare coordinate only when nothing was hit.
                withContext(provider.mainDispatcher) {
                    if (locationId.element != null) {
                        MarkerClickLambda(locationId, provider, feature).invoke()
                    } else if (areaLocationId.element != null) {
                        Model2DClickNotifyLambda(provider, areaLocationId).invoke()
                    } else if (model3DLocationId.element != null) {
                        Model3DClickNotifyLambda(provider, model3DLocationId).invoke()
                    } else if (clickableLocationId.element != null) {
                        ExtrusionClickNotifyLambda(provider, clickableLocationId).invoke()
                    } else {
                        MapClickNotifyLambda(listener, point).invoke()
                    }
                }
            }
        }
        // The lookups finish asynchronously, so the click is reported as not consumed and other
        // map click listeners still receive it.
        return false
    }
}

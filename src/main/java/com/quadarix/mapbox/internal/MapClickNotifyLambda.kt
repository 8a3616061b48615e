package com.quadarix.mapbox.internal

import com.mapbox.geojson.Point
import com.quadarix.core.models.IOnMapClickListener
import com.quadarix.mapbox.converters.toMPLatLng

/**
 * Converts the clicked Point to an MPLatLng and notifies the IOnMapClickListener.
 */
internal class MapClickNotifyLambda(
    private val listener: IOnMapClickListener,
    private val point: Point,
) {
    /**
     * The listener runs directly on the thread calling invoke. It is non-null, so no check is
     * needed.
     */
    fun invoke() {
        listener.onMapClick(point.toMPLatLng())
    }
}

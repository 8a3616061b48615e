package com.quadarix.mapbox.internal

import kotlin.jvm.internal.Ref

/**
 * Notifies the provider's 2D model click listener with the found location id.
 */
internal class Model2DClickNotifyLambda(
    private val provider: MapProvider,
    private val locationIdRef: Ref.ObjectRef<String?>,
) {
    /**
     * Without a listener this returns null and never reads the id; with one, the id must be set.
     */
    fun invoke(): Unit? {
        return provider.groundOverlayClickListener?.onFeatureClicked(locationIdRef.element!!)
    }
}

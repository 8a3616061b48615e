/*
 * Helpers decide whether a LanneLioPosition has a finite x/y pair or a finite lat/lng pair, and
 * strip a non-finite angle.
 */
@file:JvmName("LanneLioPositionKt")

package com.lannelio.fplan.api.locationProvider.model

internal fun LanneLioPosition.isValid(): Boolean {
    val spatialValid = x != null && y != null && !x.isInfinite() && !x.isNaN() && !y.isInfinite() && !y.isNaN()
    val latLngValid = lat != null && lng != null && !lat.isInfinite() && !lat.isNaN() && !lng.isInfinite() && !lng.isNaN()
    // Either pair suffices: x=1.0, y=2.0 with lat=NaN still returns true.
    return spatialValid || latLngValid
}

// Drops a non-finite angle, keeping all other fields.
internal fun LanneLioPosition.sanitized(): LanneLioPosition {
    val currentAngle = angle
    if (currentAngle != null && (currentAngle.isInfinite() || currentAngle.isNaN())) {
        return copy(angle = null)
    }
    return this
}

/*
 * Serializable position with optional planar x/y, a floor z read through
 * LanneLioFloorTypeSerializer, an angle and lat/lng, all null by default.
 */
package com.lannelio.fplan.api.locationProvider.model

import kotlinx.serialization.Serializable

@Serializable
data class LanneLioPosition(
    val x: Double? = null,
    val y: Double? = null,
    @Serializable(with = LanneLioFloorTypeSerializer::class)
    val z: LanneLioFloorType? = null,
    val angle: Double? = null,
    val lat: Double? = null,
    val lng: Double? = null,
)

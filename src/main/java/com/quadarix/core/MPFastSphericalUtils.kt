/*
 * Each instance fixes the cosine of its latitude and scales longitude differences by it, so both
 * axes count alike. distance multiplies the radian offset by 6.371009E06. bearing shifts negative
 * angles up by 360, so due west gives 270 rather than -90.
 */
package com.quadarix.core

import com.quadarix.core.models.MPLatLng
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot

/**
 * Distances and bearings around one latitude on a flat (equirectangular) picture of the earth:
 * fast, and close enough over the short distances of a route.
 */
class MPFastSphericalUtils(latitude: Double) {

    /**
     * Computed once per instance; e.g. 0.001 degrees of latitude then gives about 111 m.
     */
    private val cosLatitude = cos(toRadians(latitude))

    /**
     * In meters.
     */
    fun distance(from: MPLatLng, to: MPLatLng): Double =
        6.371009E06 * hypot(toRadians(to.lat - from.lat), toRadians(to.lng - from.lng) * cosLatitude)

    /**
     * In degrees clockwise from north, from 0 up to 360.
     */
    fun bearing(from: MPLatLng, to: MPLatLng): Double =
        (toDegrees(atan2((to.lng - from.lng) * cosLatitude, to.lat - from.lat)) + 360) % 360
}

/*
 * Shared helpers: a class-name log tag cut to at most 24 characters, degree and radian conversion,
 * and secant.
 */
package com.quadarix.core

import kotlin.math.cos

internal val Any.TAG: String
    get() = javaClass.simpleName.substring(0, javaClass.simpleName.length.coerceAtMost(24))

internal fun toRadians(degrees: Double): Double = degrees * 0.017453292519943295

internal fun toDegrees(radians: Double): Double = radians * 57.29577951308232

internal fun sec(x: Double): Double = 1 / cos(x)

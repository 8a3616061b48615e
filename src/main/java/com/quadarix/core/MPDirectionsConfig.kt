package com.quadarix.core

import java.util.Date

/**
 * How a route is asked for: the travel mode, the language of its texts, and a time that is the
 * departure when isDeparture is true and the arrival otherwise (null for none).
 */
class MPDirectionsConfig(
    val travelMode: MPTravelMode,
    val language: String,
    val time: Date?,
    val isDeparture: Boolean
)

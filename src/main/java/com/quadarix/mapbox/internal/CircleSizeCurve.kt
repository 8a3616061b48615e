/*
 * Builds a zoom interpolation with exponential base 2 whose stop outputs are the circleSize
 * feature property times a per-zoom factor.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Builds the exponential zoom curve scaled by the circleSize property.
 */
internal object CircleSizeCurve : (Expression.InterpolatorBuilder) -> Unit {
    override fun invoke(builder: Expression.InterpolatorBuilder) {
        defineCircleSizeCurve(builder)
    }

    private fun defineCircleSizeCurve(builder: Expression.InterpolatorBuilder) {
        builder.exponential(CircleExponentialBase)
        builder.zoom()
        // Stops must stay in ascending zoom order; a circleSize of 10 gives 10, 20, 40 and 80 at
        // zooms 22 to 25.
        builder.stop(CircleSizeStopAt1)
        builder.stop(CircleSizeStopAt22)
        builder.stop(CircleSizeStopAt23)
        builder.stop(CircleSizeStopAt24)
        builder.stop(CircleSizeStopAt25)
    }
}

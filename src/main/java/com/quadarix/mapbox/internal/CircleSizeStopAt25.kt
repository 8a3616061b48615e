/*
 * Adds the final zoom 25 stop, input 25 then the CircleSizeScaledStop25 product; it must come last
 * because interpolate stops ascend by zoom.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Build zoom stop for the circle size at zoom 25.
 */
internal object CircleSizeStopAt25 : (Expression.ExpressionBuilder) -> Unit {
    override fun invoke(builder: Expression.ExpressionBuilder) {
        defineStop(builder)
    }

    private fun defineStop(builder: Expression.ExpressionBuilder) {
        builder.literal(25L)
        builder.product(CircleSizeScaledStop25)
    }
}

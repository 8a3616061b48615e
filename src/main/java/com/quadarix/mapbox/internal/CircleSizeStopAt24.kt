/*
 * Adds the zoom 24 stop, input 24 then the CircleSizeScaledStop24 product; between zooms 23 and 24
 * the output climbs exponentially from twice to four times circleSize.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Build zoom stop for the circle size at zoom 24.
 */
internal object CircleSizeStopAt24 : (Expression.ExpressionBuilder) -> Unit {
    override fun invoke(builder: Expression.ExpressionBuilder) {
        defineStop(builder)
    }

    private fun defineStop(builder: Expression.ExpressionBuilder) {
        builder.literal(24L)
        builder.product(CircleSizeScaledStop24)
    }
}

/*
 * Adds the zoom 23 stop: the literal 23 as input, then the circleSize product from
 * CircleSizeScaledStop23 as output, in that required order.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Build zoom stop for the circle size at zoom 23.
 */
internal object CircleSizeStopAt23 : (Expression.ExpressionBuilder) -> Unit {
    override fun invoke(builder: Expression.ExpressionBuilder) {
        defineStop(builder)
    }

    private fun defineStop(builder: Expression.ExpressionBuilder) {
        builder.literal(23L)
        builder.product(CircleSizeScaledStop23)
    }
}

/*
 * Adds the zoom 22 stop to CircleSizeCurve by pushing the input literal 22 before its product
 * output; swapping the two would break the input-output pairing.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Build zoom stop for the circle size at zoom 22.
 */
internal object CircleSizeStopAt22 : (Expression.ExpressionBuilder) -> Unit {
    override fun invoke(builder: Expression.ExpressionBuilder) {
        defineStop(builder)
    }

    private fun defineStop(builder: Expression.ExpressionBuilder) {
        builder.literal(22L)
        builder.product(CircleSizeScaledStop22)
    }
}

/*
 * Multiplies the feature's circleSize property by 4 for the zoom 24 stop; a circleSize of 10 gives
 * 40, double the zoom 23 output.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Compute scaled value at zoom 24 for the circle size.
 */
internal object CircleSizeScaledStop24 : (Expression.ExpressionBuilder) -> Unit {
    override fun invoke(builder: Expression.ExpressionBuilder) {
        defineProduct(builder)
    }

    private fun defineProduct(builder: Expression.ExpressionBuilder) {
        builder.get(CircleSizeLookupE)
        builder.literal(4L)
    }
}

/*
 * Multiplies the feature's circleSize property by 2 for the zoom 23 stop; a circleSize of 10 gives
 * 20, double the zoom 22 output.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Compute scaled value at zoom 23 for the circle size.
 */
internal object CircleSizeScaledStop23 : (Expression.ExpressionBuilder) -> Unit {
    override fun invoke(builder: Expression.ExpressionBuilder) {
        defineProduct(builder)
    }

    private fun defineProduct(builder: Expression.ExpressionBuilder) {
        builder.get(CircleSizeLookupD)
        builder.literal(2L)
    }
}

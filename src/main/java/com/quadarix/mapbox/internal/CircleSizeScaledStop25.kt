/*
 * Multiplies the feature's circleSize property by 8 for the zoom 25 stop; a circleSize of 10 gives
 * 80, the largest output of CircleSizeCurve.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Compute scaled value at zoom 25 for the circle size.
 */
internal object CircleSizeScaledStop25 : (Expression.ExpressionBuilder) -> Unit {
    override fun invoke(builder: Expression.ExpressionBuilder) {
        defineProduct(builder)
    }

    private fun defineProduct(builder: Expression.ExpressionBuilder) {
        builder.get(CircleSizeLookupF)
        builder.literal(8L)
    }
}

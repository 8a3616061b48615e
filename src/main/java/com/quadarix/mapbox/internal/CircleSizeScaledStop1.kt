/*
 * Multiplies the feature's circleSize property by a tiny factor, so the zoom 1 stop of
 * CircleSizeCurve shrinks a circleSize of 10 to about 0.0000024.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Compute scaled value at zoom 1 for the circle size.
 */
internal object CircleSizeScaledStop1 : (Expression.ExpressionBuilder) -> Unit {
    override fun invoke(builder: Expression.ExpressionBuilder) {
        defineProduct(builder)
    }

    private fun defineProduct(builder: Expression.ExpressionBuilder) {
        builder.get(CircleSizeLookupB)
        builder.literal(2.384185791015625e-07)
    }
}

/*
 * Multiplies the feature's circleSize property by 1 for the zoom 22 stop, so a circle keeps its
 * raw circleSize value at that zoom.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Compute scaled value at zoom 22 for the circle size.
 */
internal object CircleSizeScaledStop22 : (Expression.ExpressionBuilder) -> Unit {
    override fun invoke(builder: Expression.ExpressionBuilder) {
        defineProduct(builder)
    }

    private fun defineProduct(builder: Expression.ExpressionBuilder) {
        builder.get(CircleSizeLookupC)
        builder.literal(1L)
    }
}

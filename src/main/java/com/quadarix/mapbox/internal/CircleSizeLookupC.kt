package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Reference the circleSize property for the circle size curve.
 */
internal object CircleSizeLookupC : (Expression.ExpressionBuilder) -> Unit {
    override fun invoke(builder: Expression.ExpressionBuilder) {
        readCircleSize(builder)
    }

    /**
     * This key must equal the other circle lookups, or the stops read different properties.
     */
    private fun readCircleSize(builder: Expression.ExpressionBuilder) {
        builder.literal("circleSize")
    }
}

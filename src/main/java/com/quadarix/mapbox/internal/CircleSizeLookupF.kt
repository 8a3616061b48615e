package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Reference the circleSize property for the circle size curve.
 */
internal object CircleSizeLookupF : (Expression.ExpressionBuilder) -> Unit {
    override fun invoke(builder: Expression.ExpressionBuilder) {
        readCircleSize(builder)
    }

    /**
     * The key is matched exactly against feature properties and must equal the other circle
     * lookups.
     */
    private fun readCircleSize(builder: Expression.ExpressionBuilder) {
        builder.literal("circleSize")
    }
}

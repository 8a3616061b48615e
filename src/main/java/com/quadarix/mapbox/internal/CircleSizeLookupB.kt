package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Reference the circleSize property for the circle size curve.
 */
internal object CircleSizeLookupB : (Expression.ExpressionBuilder) -> Unit {
    override fun invoke(builder: Expression.ExpressionBuilder) {
        readCircleSize(builder)
    }

    /**
     * The key must match the feature property name exactly, including case.
     */
    private fun readCircleSize(builder: Expression.ExpressionBuilder) {
        builder.literal("circleSize")
    }
}

package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Reference the circleSize property for the circle size curve.
 */
internal object CircleSizeLookupD : (Expression.ExpressionBuilder) -> Unit {
    override fun invoke(builder: Expression.ExpressionBuilder) {
        readCircleSize(builder)
    }

    /**
     * Reads circleSize from each feature, and the key is matched exactly, including case.
     */
    private fun readCircleSize(builder: Expression.ExpressionBuilder) {
        builder.literal("circleSize")
    }
}

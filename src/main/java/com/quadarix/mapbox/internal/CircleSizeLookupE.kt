package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Reference the circleSize property for the circle size curve.
 */
internal object CircleSizeLookupE : (Expression.ExpressionBuilder) -> Unit {
    override fun invoke(builder: Expression.ExpressionBuilder) {
        readCircleSize(builder)
    }

    /**
     * The property key must stay identical to the other circle lookups in this curve.
     */
    private fun readCircleSize(builder: Expression.ExpressionBuilder) {
        builder.literal("circleSize")
    }
}

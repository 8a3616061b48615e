package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Build zoom stop for the label size at zoom 22.
 */
internal object LabelSizeStopAt22 : (Expression.ExpressionBuilder) -> Unit {
    override fun invoke(builder: Expression.ExpressionBuilder) {
        defineStop(builder)
    }

    private fun defineStop(builder: Expression.ExpressionBuilder) {
        // At zoom 22 the label size equals labelSize unscaled, anchoring the label curve.
        builder.literal(22L)
        builder.product(LabelSizeScaledStop22)
    }
}

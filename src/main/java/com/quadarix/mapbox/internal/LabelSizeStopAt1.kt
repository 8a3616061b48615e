package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Build zoom stop for the label size at zoom 1.
 */
internal object LabelSizeStopAt1 : (Expression.ExpressionBuilder) -> Unit {
    override fun invoke(builder: Expression.ExpressionBuilder) {
        defineStop(builder)
    }

    /**
     * The zoom literal must precede its output expression, or the stop pair breaks.
     */
    private fun defineStop(builder: Expression.ExpressionBuilder) {
        builder.literal(1L)
        builder.product(LabelSizeScaledStop1)
    }
}

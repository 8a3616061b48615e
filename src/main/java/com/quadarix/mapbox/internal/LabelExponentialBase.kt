package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Define the exponential base for the label size curve.
 */
internal object LabelExponentialBase : (Expression.ExpressionBuilder) -> Unit {
    override fun invoke(builder: Expression.ExpressionBuilder) {
        setExponentialBase(builder)
    }

    /**
     * Base 2, as for circles. A base of 1 would make the label curve linear.
     */
    private fun setExponentialBase(builder: Expression.ExpressionBuilder) {
        builder.literal(2L)
    }
}

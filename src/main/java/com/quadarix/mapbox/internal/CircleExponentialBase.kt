/*
 * Supplies the literal 2 as the exponential base for CircleSizeCurve, so sizes between zoom stops
 * grow exponentially rather than linearly.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal object CircleExponentialBase : (Expression.ExpressionBuilder) -> Unit {
    override fun invoke(builder: Expression.ExpressionBuilder) {
        setExponentialBase(builder)
    }

    private fun setExponentialBase(builder: Expression.ExpressionBuilder) {
        builder.literal(2L)
    }
}

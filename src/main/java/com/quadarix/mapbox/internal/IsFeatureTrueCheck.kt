/*
 * Adds a get of the feature attribute and then literal true, the operands an enclosing eq compares
 * to test that the property is true.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

internal class IsFeatureTrueCheck private constructor() : (ExpressionBuilder) -> Unit {
    override fun invoke(builder: ExpressionBuilder) {
        builder.get(IsFeatureLiteral.instance)
        builder.literal(true)

    }

    companion object {
        val instance = IsFeatureTrueCheck()
    }
}

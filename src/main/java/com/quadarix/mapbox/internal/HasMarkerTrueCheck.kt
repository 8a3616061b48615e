/*
 * Adds a get of hasMarker followed by literal true, giving an enclosing eq the operands to test
 * that the property is true.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

internal class HasMarkerTrueCheck private constructor() : (ExpressionBuilder) -> Unit {
    override fun invoke(builder: ExpressionBuilder) {
        builder.get(HasMarkerLiteral.instance)
        builder.literal(true)

    }

    companion object {
        val instance = HasMarkerTrueCheck()
    }
}

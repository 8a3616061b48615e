/*
 * Adds a get of the hasCollision property and then literal false, the two operands an enclosing eq
 * compares to test that the property is false.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

internal class HasCollisionFalseCheck private constructor() : (ExpressionBuilder) -> Unit {
    override fun invoke(builder: ExpressionBuilder) {
        builder.get(HasCollisionLiteral.instance)
        builder.literal(false)

    }

    companion object {
        val instance = HasCollisionFalseCheck()
    }
}

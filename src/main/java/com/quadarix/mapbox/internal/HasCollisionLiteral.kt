/*
 * Appends the property name hasCollision as a literal; HasCollisionFalseCheck passes this block to
 * get to read that property.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

internal class HasCollisionLiteral private constructor() : (ExpressionBuilder) -> Unit {
    override fun invoke(builder: ExpressionBuilder) {
        builder.literal("hasCollision")
    }

    companion object {
        val instance = HasCollisionLiteral()
    }
}

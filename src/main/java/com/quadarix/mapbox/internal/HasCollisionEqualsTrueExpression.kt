/*
 * Appends a lookup of the feature property hasCollision, then the literal true, as the builder's
 * next two arguments.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal object HasCollisionEqualsTrueExpression {

    internal fun buildExpression(
        builder: Expression.ExpressionBuilder
    ){
        builder.get { literal("hasCollision") }
        builder.literal(true)
    }
}

/*
 * Appends a lookup of the feature property hasMarker, then the literal true, as the builder's next
 * two arguments.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal object HasMarkerEqualsTrueExpression {

    internal fun buildExpression(
        builder: Expression.ExpressionBuilder
    ){
        builder.get { literal("hasMarker") }
        builder.literal(true)
    }
}

/*
 * Appends the literal hasMarker, the property name HasMarkerTrueCheck reads through get; one
 * shared instance.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

internal class HasMarkerLiteral private constructor() : (ExpressionBuilder) -> Unit {
    override fun invoke(builder: ExpressionBuilder) {
        builder.literal("hasMarker")
    }

    companion object {
        val instance = HasMarkerLiteral()
    }
}

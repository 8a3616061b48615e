/*
 * Appends the string literal fillColor to an expression builder; the private constructor leaves
 * the companion instance as the only object.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

internal class FillColorLayerLiteral private constructor() : (ExpressionBuilder) -> Unit {
    override fun invoke(builder: ExpressionBuilder) {
        builder.literal("fillColor")
    }

    companion object {
        val instance = FillColorLayerLiteral()
    }
}

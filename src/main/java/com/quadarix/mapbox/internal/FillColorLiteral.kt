/*
 * Appends the literal fillColor, the same string FillColorLayerLiteral emits, so either can stand
 * in a builder; use the single instance.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

internal class FillColorLiteral private constructor() : (ExpressionBuilder) -> Unit {
    override fun invoke(builder: ExpressionBuilder) {
        builder.literal("fillColor")
    }

    companion object {
        val instance = FillColorLiteral()
    }
}

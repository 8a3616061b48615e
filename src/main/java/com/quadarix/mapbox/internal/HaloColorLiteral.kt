/*
 * Emits the literal labelHaloColor, the same string LabelHaloColorLiteral emits; callers reuse the
 * one companion instance.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

internal class HaloColorLiteral private constructor() : (ExpressionBuilder) -> Unit {
    override fun invoke(builder: ExpressionBuilder) {
        builder.literal("labelHaloColor")
    }

    companion object {
        val instance = HaloColorLiteral()
    }
}

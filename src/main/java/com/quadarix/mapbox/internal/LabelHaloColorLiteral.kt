/*
 * Emits the literal labelHaloColor, identical to what HaloColorLiteral emits; callers reuse the
 * single companion instance.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

internal class LabelHaloColorLiteral private constructor() : (ExpressionBuilder) -> Unit {
    override fun invoke(builder: ExpressionBuilder) {
        builder.literal("labelHaloColor")
    }

    companion object {
        val instance = LabelHaloColorLiteral()
    }
}

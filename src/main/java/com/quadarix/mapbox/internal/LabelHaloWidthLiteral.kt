/*
 * Emits the literal labelHaloWidth, identical to what HaloWidthLiteral emits; callers reuse the
 * single companion instance.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

internal class LabelHaloWidthLiteral private constructor() : (ExpressionBuilder) -> Unit {
    override fun invoke(builder: ExpressionBuilder) {
        builder.literal("labelHaloWidth")
    }

    companion object {
        val instance = LabelHaloWidthLiteral()
    }
}

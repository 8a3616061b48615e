/*
 * Emits the literal labelHaloWidth, the same string LabelHaloWidthLiteral emits; callers reuse the
 * one companion instance.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

internal class HaloWidthLiteral private constructor() : (ExpressionBuilder) -> Unit {
    override fun invoke(builder: ExpressionBuilder) {
        builder.literal("labelHaloWidth")
    }

    companion object {
        val instance = HaloWidthLiteral()
    }
}

/*
 * Appends the literal labelType to an expression builder; the private constructor leaves the
 * companion instance as the only object.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

internal class LabelTypeLiteral private constructor() : (ExpressionBuilder) -> Unit {
    override fun invoke(builder: ExpressionBuilder) {
        builder.literal("labelType")
    }

    companion object {
        val instance = LabelTypeLiteral()
    }
}

/*
 * Pushes the string labelOpacity as a literal into an expression builder, shared through one
 * companion instance behind a private constructor.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

internal class LabelOpacityLiteral private constructor() : (ExpressionBuilder) -> Unit {
    override fun invoke(builder: ExpressionBuilder) {
        builder.literal("labelOpacity")
    }

    companion object {
        val instance = LabelOpacityLiteral()
    }
}

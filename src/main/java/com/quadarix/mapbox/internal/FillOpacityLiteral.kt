/*
 * Pushes the string fillOpacity as a literal into an expression builder, shared through one
 * companion instance behind a private constructor.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

internal class FillOpacityLiteral private constructor() : (ExpressionBuilder) -> Unit {
    override fun invoke(builder: ExpressionBuilder) {
        builder.literal("fillOpacity")
    }

    companion object {
        val instance = FillOpacityLiteral()
    }
}

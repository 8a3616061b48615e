/*
 * Adds the string literal "iconOpacity" to whatever expression builder it is invoked on.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

internal object IconOpacityLiteral2 : (ExpressionBuilder) -> Unit {
    override fun invoke(builder: ExpressionBuilder) {
        builder.literal("iconOpacity")
    }
}

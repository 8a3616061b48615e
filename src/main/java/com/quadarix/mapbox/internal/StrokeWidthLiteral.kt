package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Appends the string literal "strokeWidth" to the given expression builder.
 */
internal object StrokeWidthLiteral {
    fun apply(builder: Expression.ExpressionBuilder) {
        builder.literal("strokeWidth")
    }
}

package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Appends the string literal "strokeColor" to the given expression builder.
 */
internal object StrokeColorLiteral {
    fun apply(builder: Expression.ExpressionBuilder) {
        builder.literal("strokeColor")
    }
}

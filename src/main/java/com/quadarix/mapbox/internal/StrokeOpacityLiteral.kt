package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Appends the string literal "strokeOpacity" to the given expression builder.
 */
internal object StrokeOpacityLiteral {
    fun apply(builder: Expression.ExpressionBuilder) {
        builder.literal("strokeOpacity")
    }
}

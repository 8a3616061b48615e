package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Emits "strokeOpacity", the same literal as StrokeOpacityLiteral.
 */
internal object StrokeOpacityGetter {
    fun apply(builder: Expression.ExpressionBuilder) {
        builder.literal("strokeOpacity")
    }
}

package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Emits "strokeWidth", the same literal as StrokeWidthLiteral.
 */
internal object StrokeWidthGetter {
    fun apply(builder: Expression.ExpressionBuilder) {
        builder.literal("strokeWidth")
    }
}

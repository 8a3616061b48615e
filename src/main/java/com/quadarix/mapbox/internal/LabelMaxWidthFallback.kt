package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

// Property-name literal for the last `labelMaxWidth` lookup of the `match` expression.
internal object LabelMaxWidthFallback {
    /**
     * The match default, so non-zero labelMaxWidth values are returned unchanged.
     */
    fun apply(builder: Expression.ExpressionBuilder) {
        builder.literal("labelMaxWidth")
    }
}

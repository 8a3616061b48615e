package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

// `match` expression body: the `labelMaxWidth` input, the `0.0` and
// `9999999999.0` values and the `labelMaxWidth` lookup.
internal object LabelMaxWidthRangeMatch {
    /**
     * This gives the same mapping as LabelMaxWidthMatch2. A labelMaxWidth of 0.0 becomes
     * 9999999999.0, and other values pass through unchanged.
     */
    fun apply(builder: Expression.ExpressionBuilder) {
        builder.get(LabelMaxWidthMatchKey::apply)
        builder.literal(0.0)
        builder.literal(9999999999.0)
        builder.get(LabelMaxWidthFallback::apply)
    }
}

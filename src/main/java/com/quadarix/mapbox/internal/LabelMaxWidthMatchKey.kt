package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

// Property-name literal for the `labelMaxWidth` input of the `match` expression.
internal object LabelMaxWidthMatchKey {
    /**
     * The value read here is compared against the 0.0 label in LabelMaxWidthRangeMatch.
     */
    fun apply(builder: Expression.ExpressionBuilder) {
        builder.literal("labelMaxWidth")
    }
}

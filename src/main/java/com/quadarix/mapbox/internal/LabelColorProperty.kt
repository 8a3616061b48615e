package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

// Property-name literal used to look up the `labelColor` value.
internal object LabelColorProperty {
    /**
     * The key must equal the feature property name, or the lookup yields null.
     */
    fun apply(builder: Expression.ExpressionBuilder) {
        builder.literal("labelColor")
    }
}

package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

// Property-name literal used to look up the `labelMaxWidth` value.
internal object LabelMaxWidthProperty {
    /**
     * The key must equal the feature property name exactly. A missing property makes the lookup
     * yield null.
     */
    fun apply(builder: Expression.ExpressionBuilder) {
        builder.literal("labelMaxWidth")
    }
}

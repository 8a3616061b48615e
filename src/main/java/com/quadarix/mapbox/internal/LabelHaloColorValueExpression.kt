package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

// Property-name literal used to look up the `labelHaloColor` value.
internal object LabelHaloColorValueExpression {
    /**
     * Same key as LabelHaloColorProperty, so the two must stay in step.
     */
    fun apply(builder: Expression.ExpressionBuilder) {
        builder.literal("labelHaloColor")
    }
}

package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

// Property-name literal used to look up the `labelHaloBlur` value.
internal object LabelHaloBlurValueExpression {
    /**
     * Same key as LabelHaloBlurExpression2, so the two must stay in step.
     */
    fun apply(builder: Expression.ExpressionBuilder) {
        builder.literal("labelHaloBlur")
    }
}

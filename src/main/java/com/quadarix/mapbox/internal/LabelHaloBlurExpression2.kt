package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

// Property-name literal used to look up the `labelHaloBlur` value.
internal object LabelHaloBlurExpression2 {
    /**
     * Same key as LabelHaloBlurValueExpression, so renaming one means renaming both.
     */
    fun apply(builder: Expression.ExpressionBuilder) {
        builder.literal("labelHaloBlur")
    }
}

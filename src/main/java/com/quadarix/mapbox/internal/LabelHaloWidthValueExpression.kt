package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

// Property-name literal used to look up the `labelHaloWidth` value.
internal object LabelHaloWidthValueExpression {
    /**
     * Same key as LabelHaloWidthProperty, so the two must stay in step.
     */
    fun apply(builder: Expression.ExpressionBuilder) {
        builder.literal("labelHaloWidth")
    }
}

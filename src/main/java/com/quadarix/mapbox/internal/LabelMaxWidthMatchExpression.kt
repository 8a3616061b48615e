package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

// A max width of 0 is treated as unlimited.
internal val labelMaxWidthMatchExpression: (Expression.ExpressionBuilder) -> Unit = { builder ->
    builder.get(labelMaxWidthExpression)
    builder.literal(0.0)
    builder.literal(9.999999999E9)
    builder.get(labelMaxWidthFallbackExpression)
}

/*
 * Pushes the string literal labelHaloBlur onto a Mapbox expression builder.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal val labelHaloBlurExpression: (Expression.ExpressionBuilder) -> Unit = { builder ->
    builder.literal("labelHaloBlur")
}

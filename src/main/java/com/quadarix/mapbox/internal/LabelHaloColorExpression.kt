/*
 * Pushes the string literal labelHaloColor onto a Mapbox expression builder.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal val labelHaloColorExpression: (Expression.ExpressionBuilder) -> Unit = { builder ->
    builder.literal("labelHaloColor")
}

/*
 * Pushes the string literal labelHaloWidth onto a Mapbox expression builder.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal val labelHaloWidthExpression: (Expression.ExpressionBuilder) -> Unit = { builder ->
    builder.literal("labelHaloWidth")
}

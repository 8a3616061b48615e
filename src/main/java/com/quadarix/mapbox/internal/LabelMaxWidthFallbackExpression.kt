/*
 * Pushes labelMaxWidth again; the max-width match uses it for its fallback get.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal val labelMaxWidthFallbackExpression: (Expression.ExpressionBuilder) -> Unit = { builder ->
    builder.literal("labelMaxWidth")
}

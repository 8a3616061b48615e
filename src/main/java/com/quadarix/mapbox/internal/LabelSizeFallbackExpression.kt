/*
 * Pushes labelSize, the same key that labelSizeExpression supplies, for fallback use.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal val labelSizeFallbackExpression: (Expression.ExpressionBuilder) -> Unit = { builder ->
    builder.literal("labelSize")
}

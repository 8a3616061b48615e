/*
 * Pushes the literal labelMaxWidth, which the max-width match reads with get.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal val labelMaxWidthExpression: (Expression.ExpressionBuilder) -> Unit = { builder -> builder.literal("labelMaxWidth") }

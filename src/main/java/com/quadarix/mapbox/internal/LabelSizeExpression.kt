/*
 * Pushes the string literal labelSize onto a Mapbox expression builder.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal val labelSizeExpression: (Expression.ExpressionBuilder) -> Unit = { builder -> builder.literal("labelSize") }

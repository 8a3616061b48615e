/*
 * Pushes the string literal labelColor onto a Mapbox expression builder.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal val labelColorExpression: (Expression.ExpressionBuilder) -> Unit = { builder -> builder.literal("labelColor") }

/*
 * Pushes the string literal formattedLabel onto a Mapbox expression builder.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal val formattedLabelExpression: (Expression.ExpressionBuilder) -> Unit = { builder -> builder.literal("formattedLabel") }

/*
 * Pushes the literal labelType, the key the label-type match reads.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal val labelTypeExpression: (Expression.ExpressionBuilder) -> Unit = { builder -> builder.literal("labelType") }

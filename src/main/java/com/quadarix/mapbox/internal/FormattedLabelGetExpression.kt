/*
 * Pushes the literal formattedLabel, which the label-type match reads with get.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal val formattedLabelGetExpression: (Expression.ExpressionBuilder) -> Unit = { builder ->
    builder.literal("formattedLabel")
}

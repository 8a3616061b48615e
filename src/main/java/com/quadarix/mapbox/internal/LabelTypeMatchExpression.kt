package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.quadarix.core.MPLabelType

// Only floating labels get their formatted text; all others get an empty string.
internal val labelTypeMatchExpression: (Expression.ExpressionBuilder) -> Unit = { builder ->
    builder.get(labelTypeExpression)
    builder.literal(MPLabelType.FLOATING.typeValue)
    builder.get(formattedLabelGetExpression)
    builder.literal("")
}

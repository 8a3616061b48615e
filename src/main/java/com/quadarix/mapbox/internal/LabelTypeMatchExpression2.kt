package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.quadarix.core.MPLabelType

internal object LabelTypeMatchExpression2 {

    // Floating labels show the formatted label, all others show an empty text.
    internal fun buildMatch(
        builder: Expression.ExpressionBuilder
    ){
        // Match arguments in order: the input, the one matched label type, its output, then the
        // fallback for every other type.
        builder.get { literal("labelType") }
        builder.literal(MPLabelType.FLOATING.typeValue)
        builder.get { literal("formattedLabel") }
        builder.literal("")
    }
}

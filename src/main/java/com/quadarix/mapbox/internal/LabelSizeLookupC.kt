package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Reference the labelSize property for the label size curve.
 */
internal object LabelSizeLookupC : (Expression.ExpressionBuilder) -> Unit {
    override fun invoke(builder: Expression.ExpressionBuilder) {
        readLabelSize(builder)
    }

    /**
     * This key must equal the other label lookups so every stop reads one property.
     */
    private fun readLabelSize(builder: Expression.ExpressionBuilder) {
        builder.literal("labelSize")
    }
}

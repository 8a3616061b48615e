package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Reference the labelSize property for the label size curve.
 */
internal object LabelSizeLookupD : (Expression.ExpressionBuilder) -> Unit {
    override fun invoke(builder: Expression.ExpressionBuilder) {
        readLabelSize(builder)
    }

    /**
     * Reads labelSize, and the key must match the feature property name exactly.
     */
    private fun readLabelSize(builder: Expression.ExpressionBuilder) {
        builder.literal("labelSize")
    }
}

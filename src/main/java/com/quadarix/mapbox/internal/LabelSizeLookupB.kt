package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Reference the labelSize property for the label size curve.
 */
internal object LabelSizeLookupB : (Expression.ExpressionBuilder) -> Unit {
    override fun invoke(builder: Expression.ExpressionBuilder) {
        readLabelSize(builder)
    }

    /**
     * The key is matched exactly, including case, against each feature's properties.
     */
    private fun readLabelSize(builder: Expression.ExpressionBuilder) {
        builder.literal("labelSize")
    }
}

/*
 * Multiplies the feature's labelSize property by a tiny factor for the zoom 1 label stop, so a
 * labelSize of 12 becomes about 0.0000029.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Compute scaled value at zoom 1 for the label size.
 */
internal object LabelSizeScaledStop1 : (Expression.ExpressionBuilder) -> Unit {
    override fun invoke(builder: Expression.ExpressionBuilder) {
        defineProduct(builder)
    }

    private fun defineProduct(builder: Expression.ExpressionBuilder) {
        builder.get(LabelSizeLookupB)
        builder.literal(2.384185791015625e-07)
    }
}

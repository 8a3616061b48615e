/*
 * Multiplies the feature's labelSize property by 1, so the zoom 22 stop in LabelSizeStopAt22
 * outputs labelSize unchanged; a labelSize of 12 stays 12.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Compute scaled value at zoom 22 for the label size.
 */
internal object LabelSizeScaledStop22 : (Expression.ExpressionBuilder) -> Unit {
    override fun invoke(builder: Expression.ExpressionBuilder) {
        defineProduct(builder)
    }

    private fun defineProduct(builder: Expression.ExpressionBuilder) {
        builder.get(LabelSizeLookupC)
        builder.literal(1L)
    }
}

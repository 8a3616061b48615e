package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Expression: At zoom 25, the label size is labelSize * 8 Indicates an expression containing a product
 * evaluation.
 */
internal object LabelSizeTimesEight: (Expression.ExpressionBuilder) -> Unit {

    /**
     * Expression expression builder body.
     *
     * @param expBuilder Expression expression builder
     */
    override operator fun invoke(expBuilder: Expression.ExpressionBuilder): Unit {

        // First product operand; a labelSize of 10 gives 80 at zoom 25.
        expBuilder.get(LabelSizeLookupAt25)

        // Factor 8 continues the doubling: 2, 4 and 8 for zooms 23, 24 and 25.
        expBuilder.literal((8).toLong())
    }

}

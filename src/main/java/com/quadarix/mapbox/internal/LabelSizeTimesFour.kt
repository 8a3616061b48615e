package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Expression: At zoom-level 24, label size is labelSize * 4 Indicates an expression containing a product
 * evaluation.
 */
internal object LabelSizeTimesFour: (Expression.ExpressionBuilder) -> Unit {

    /**
     * Expression expression builder body.
     *
     * @param expBuilder Expression expression builder
     */
    override operator fun invoke(expBuilder: Expression.ExpressionBuilder): Unit {

        // Multiplies the labelSize property, so a size of 10 gives 40 at zoom 24.
        expBuilder.get(LabelSizeLookupAt24)

        // Factor 4 is twice the zoom 23 factor, so the size doubles for each zoom from 23 to 25.
        expBuilder.literal((4).toLong())
    }

}

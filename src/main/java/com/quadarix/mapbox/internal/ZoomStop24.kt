package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Expression: At zoom 24 the label size is labelSize * 4 Indicates an expression containing a stop evaluation.
 */
internal object ZoomStop24: (Expression.ExpressionBuilder) -> Unit {

    /**
     * Expression expression builder body.
     *
     * @param expBuilder Expression expression builder
     */
    override operator fun invoke(expBuilder: Expression.ExpressionBuilder): Unit {

        // Input 24 must stay between the 23 and 25 stop inputs, because stops must ascend.
        expBuilder.literal((24).toLong())

        // Output at zoom 24, so a labelSize of 12 becomes 48.
        expBuilder.product(LabelSizeTimesFour)
    }

}

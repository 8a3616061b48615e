package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Expression: at zoom 25 the label size is labelSize * 8 Indicates an expression containing a stop evaluation.
 */
internal object ZoomStop25: (Expression.ExpressionBuilder) -> Unit {

    /**
     * Expression expression builder body.
     *
     * @param expBuilder Expression expression builder
     */
    override operator fun invoke(expBuilder: Expression.ExpressionBuilder): Unit {

        // This is the last stop input, so past zoom 25 the output of this stop is held.
        expBuilder.literal((25).toLong())

        // Output at zoom 25 and above, so a labelSize of 12 becomes 96.
        expBuilder.product(LabelSizeTimesEight)
    }

}

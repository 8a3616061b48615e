package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Expression: At zoom 23 the label size is labelSize * 2 Indicates an expression containing a stop evaluation.
 */
internal object ZoomStop23: (Expression.ExpressionBuilder) -> Unit {

    /**
     * Expression expression builder body.
     *
     * @param expBuilder Expression expression builder
     */
    override operator fun invoke(expBuilder: Expression.ExpressionBuilder): Unit {

        // A stop's input comes before its output, and 23 must be above every earlier stop input.
        expBuilder.literal((23).toLong())

        // Output at zoom 23 is the doubled size, so 12 becomes 24.
        expBuilder.product(LabelSizeTimesTwo)
    }

}

package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Expression: Set the correct zoom label size Indicates an expression containing interpolation support.
 */
internal object LabelSizeInterpolator: (Expression.InterpolatorBuilder) -> Unit {

    /**
     * Expression interpolator builder body.
     *
     * @param expBuilder Expression interpolator builder
     */
    override operator fun invoke(expBuilder: Expression.InterpolatorBuilder): Unit {

        // The interpolation type goes first, then the input, then the stops.
        expBuilder.exponential(LabelExponentialBase)

        expBuilder.zoom()

        // Stops must be added in strictly ascending input order, or the expression is rejected.
        expBuilder.stop(LabelSizeStopAt1)

        expBuilder.stop(LabelSizeStopAt22)

        expBuilder.stop(ZoomStop23)

        expBuilder.stop(ZoomStop24)

        // Last stop, so zooms above 25 keep labelSize * 8.
        expBuilder.stop(ZoomStop25)
    }

}

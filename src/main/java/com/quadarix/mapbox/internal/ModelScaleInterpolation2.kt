package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Exponential (base 2) zoom interpolation of the model2DScale property.
 */
internal val ModelScaleInterpolation2: (Expression.InterpolatorBuilder.() -> Unit) =
    {
        exponential(ExponentialBaseTwo)
        zoom()
        stop(ZoomStop1Scale)
        stop(ZoomStop22Scale)
        stop(ZoomStop23Scale)
        stop(ZoomStop24Scale)
        stop(ZoomStop25Scale)
    }

/*
 * Stop pair for the interpolation: at zoom 1 the output is ZoomStop1Product, a small fraction of
 * model2DScale.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal val ZoomStop1Scale: (Expression.ExpressionBuilder.() -> Unit) = {
    literal(1L)
    product(ZoomStop1Product)
}

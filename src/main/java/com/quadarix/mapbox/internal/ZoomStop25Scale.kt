/*
 * Stop pair: zoom 25 maps to ZoomStop25Product, so a model2DScale of 3 gives 24; interpolate stops
 * must stay in ascending zoom order.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal val ZoomStop25Scale: (Expression.ExpressionBuilder.() -> Unit) = {
    literal(25L)
    product(ZoomStop25Product)
}

/*
 * Stop pair: zoom 22 maps to ZoomStop22Product, so a model2DScale of 3 gives 3.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal val ZoomStop22Scale: (Expression.ExpressionBuilder.() -> Unit) = {
    literal(22L)
    product(ZoomStop22Product)
}

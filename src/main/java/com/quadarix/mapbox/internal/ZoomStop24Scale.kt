/*
 * Stop pair: zoom 24 maps to ZoomStop24Product, so a model2DScale of 3 gives 12.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal val ZoomStop24Scale: (Expression.ExpressionBuilder.() -> Unit) = {
    literal(24L)
    product(ZoomStop24Product)
}

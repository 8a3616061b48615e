/*
 * Stop pair: zoom 23 maps to ZoomStop23Product, so a model2DScale of 3 gives 6.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal val ZoomStop23Scale: (Expression.ExpressionBuilder.() -> Unit) = {
    literal(23L)
    product(ZoomStop23Product)
}

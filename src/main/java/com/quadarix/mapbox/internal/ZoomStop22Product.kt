/*
 * Product operands: model2DScale times 1, so zoom 22 uses the property unchanged.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal val ZoomStop22Product: (Expression.ExpressionBuilder.() -> Unit) = {
    get(ModelScale22Get)
    literal(1L)
}

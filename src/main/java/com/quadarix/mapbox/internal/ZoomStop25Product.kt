/*
 * Product operands: model2DScale times 8, doubling once more past the zoom 24 factor.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal val ZoomStop25Product: (Expression.ExpressionBuilder.() -> Unit) = {
    get(ModelScale25Get)
    literal(8L)
}

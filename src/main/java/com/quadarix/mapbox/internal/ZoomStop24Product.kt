/*
 * Product operands: model2DScale times 4, doubling again from the zoom 23 factor.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal val ZoomStop24Product: (Expression.ExpressionBuilder.() -> Unit) = {
    get(ModelScale24Get)
    literal(4L)
}

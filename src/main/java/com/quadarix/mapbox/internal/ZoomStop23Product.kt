/*
 * Product operands: model2DScale times 2, double the zoom 22 factor one level up.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal val ZoomStop23Product: (Expression.ExpressionBuilder.() -> Unit) = {
    get(ModelScale23Get)
    literal(2L)
}

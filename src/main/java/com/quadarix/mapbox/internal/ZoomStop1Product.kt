/*
 * Operands for product(): the feature's model2DScale times a small constant, giving a tiny scale
 * at zoom 1.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal val ZoomStop1Product: (Expression.ExpressionBuilder.() -> Unit) = {
    get(Model2DScaleGet)
    literal(2.384185791015625e-07)
}

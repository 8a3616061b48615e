/*
 * Property name model2DScale; ZoomStop1Product wraps it in get() for the zoom 1 stop.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal val Model2DScaleGet: (Expression.ExpressionBuilder.() -> Unit) =
    { literal("model2DScale") }

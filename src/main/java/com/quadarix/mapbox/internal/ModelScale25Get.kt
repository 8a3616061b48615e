/*
 * Reads the model2DScale name, which ZoomStop25Product multiplies by 8 for zoom 25.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal val ModelScale25Get: (Expression.ExpressionBuilder.() -> Unit) =
    { literal("model2DScale") }

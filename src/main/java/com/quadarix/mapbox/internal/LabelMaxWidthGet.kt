/*
 * Property name labelMaxWidth, to be wrapped in get() to read it from a feature.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal val LabelMaxWidthGet: (Expression.ExpressionBuilder.() -> Unit) =
    { literal("labelMaxWidth") }

/*
 * Property name labelSize, to be wrapped in get() to read it from a feature.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal val LabelSizeGet: (Expression.ExpressionBuilder.() -> Unit) =
    { literal("labelSize") }

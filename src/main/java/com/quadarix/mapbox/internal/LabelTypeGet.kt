/*
 * Property name labelType; FloatingLabelTypeMatch wraps it in get() to read each feature's type.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal val LabelTypeGet: (Expression.ExpressionBuilder.() -> Unit) =
    { literal("labelType") }

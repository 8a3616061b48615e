/*
 * Pushes the literal 2, used as the base of exponential() in ModelScaleInterpolation2.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal val ExponentialBaseTwo: Expression.ExpressionBuilder.() -> Unit = { literal(2L) }

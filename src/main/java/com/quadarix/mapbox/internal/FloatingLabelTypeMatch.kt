/*
 * Operands for an eq() test: the feature's labelType value, then MPLabelType.FLOATING.typeValue,
 * so floating labels match.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.quadarix.core.MPLabelType

internal val FloatingLabelTypeMatch: (Expression.ExpressionBuilder.() -> Unit) = {
    get(LabelTypeGet)
    literal(MPLabelType.FLOATING.typeValue)
}

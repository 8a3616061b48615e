package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

/**
 * Any of two equals conditions, the second being the
 * property equals check for [MPLabelType.FLOATING].
 */
internal object LabelTypeAnyOf: Function1<ExpressionBuilder, Unit> {
    override fun invoke(builder: ExpressionBuilder) {
        builder.run {
            // Each eq call adds one operand to the enclosing any, so a feature passing either
            // check matches.
            eq(HasMarkerTrueCheck.instance)
            // [MPLabelType.FLOATING]
            eq(FloatingLabelTypeEq)
        }
    }
}

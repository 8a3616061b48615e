/*
 * Supplies the two operands of an equality test: the feature property named by
 * LabelTypeLiteral.instance, and the FLOATING label type value.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder
import com.quadarix.core.MPLabelType

/**
 * Property equals check for [MPLabelType.FLOATING].
 */
internal object FloatingLabelTypeEq: Function1<ExpressionBuilder, Unit> {
    override fun invoke(builder: ExpressionBuilder) {
        builder.run {
            get(LabelTypeLiteral.instance)

            // LabelTypeAnyOf wraps this in eq as one of its any-of conditions.
            literal(MPLabelType.FLOATING.typeValue)
        }
    }
}

package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.quadarix.core.MPLabelType

// Operands of an `eq` expression: the `labelType` lookup and the `FLAT` type value.
internal object LabelTypeFlatEquals {
    /**
     * eq compares type and value, so stored labelType values must take the same form as
     * FLAT.typeValue.
     */
    fun apply(builder: Expression.ExpressionBuilder) {
        builder.get(LabelTypeProperty::apply)
        builder.literal(MPLabelType.FLAT.typeValue)
    }
}

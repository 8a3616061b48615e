package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

// `match` expression body: the `labelMaxWidth` input, the `0.0` and
// `9.999999999E+9` values and the `labelMaxWidth` lookup.
internal object LabelMaxWidthMatch2 {
    /**
     * A labelMaxWidth of 0.0 becomes 9999999999.0. Any other value is returned unchanged as the
     * match default.
     */
    fun apply(builder: Expression.ExpressionBuilder) {
        builder.get(LabelMaxWidthGetter::apply)
        builder.literal(0.0)
        builder.literal(9.999999999E+9)
        builder.get(LabelMaxWidthProperty::apply)
    }
}

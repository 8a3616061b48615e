package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

internal object LabelWidthMatchExpression : (ExpressionBuilder) -> Unit {
    override fun invoke(builder: ExpressionBuilder) {
        // A label max width of 0 is mapped to an effectively unlimited width.
        builder.get(LabelMaxWidthGetter)
        // As match arguments, input 0.0 maps to the next value; any other width, e.g. 12, falls
        // through unchanged.
        builder.literal(0.0)
        builder.literal(9_999_999_999.0)
        builder.get(LabelMaxWidthDefault)
    }
}

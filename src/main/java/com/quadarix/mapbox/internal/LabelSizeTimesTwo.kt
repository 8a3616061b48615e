package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Expression: at Z23 label size is: labelSize * 2 Indicates an expression containing a product evaluation.
 */
internal object LabelSizeTimesTwo: (Expression.ExpressionBuilder) -> Unit {

    /**
     * Expression expression builder body.
     *
     * @param expBuilder Expression expression builder
     */
    override operator fun invoke(expBuilder: Expression.ExpressionBuilder): Unit {

        // First product operand, the value read by LabelSizeLookupD; if it is 10, the result is
        // 20.
        expBuilder.get(LabelSizeLookupD)

        // toLong selects the Long overload of literal.
        expBuilder.literal((2).toLong())
    }

}

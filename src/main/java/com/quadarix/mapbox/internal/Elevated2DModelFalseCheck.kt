/*
 * Supplies the operands for an equality test that checks whether the feature's elevated2DModel
 * property is false.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

/**
 * Property get check for "elevated2DModel" property.
 */
internal object Elevated2DModelFalseCheck: Function1<ExpressionBuilder, Unit> {

    override fun invoke(builder: ExpressionBuilder) {
        builder.run {
            get(Elevated2DModelGetter)

            // This is the second operand, so the eq in Feature2DFilter passes only when the
            // property equals false.
            literal(false)
        }
    }
}

/*
 * Supplies the operands for an equality test that checks whether a feature's is2DFeature property
 * is true, and Feature2DFilter uses this as its first eq condition.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

/**
 * Property get check for [GeneralAttributes.IS2DFEATURE] property.
 */
internal object Is2DFeatureTrueCheck: Function1<ExpressionBuilder, Unit> {
    override fun invoke(builder: ExpressionBuilder) {
        builder.run {
            get(Is2DFeatureAttributeGetter)

            literal(true)
        }
    }
}

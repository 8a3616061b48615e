/*
 * Pushes the GeneralAttributes.IS2DFEATURE attribute name as a literal, so that
 * Is2DFeatureTrueCheck can pass this block to get and read the feature property by that name.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder
import com.quadarix.mapbox.attributes.GeneralAttributes

/**
 * Return the name of the is2DFeature feature property.
 */
internal object Is2DFeatureAttributeGetter: Function1<ExpressionBuilder, Unit> {

    override fun invoke(builder: ExpressionBuilder) {
        builder.run {
            literal(GeneralAttributes.IS2DFEATURE.attribute)
        }
    }
}

/*
 * Appends a lookup of the feature property named by GeneralAttributes.ISFEATURE, then the literal
 * true, as the builder's next two arguments.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.quadarix.mapbox.attributes.GeneralAttributes

internal object IsFeatureEqualsTrueExpression {

    internal fun buildExpression(
        builder: Expression.ExpressionBuilder
    ){
        builder.get { literal(GeneralAttributes.ISFEATURE.attribute) }
        builder.literal(true)
    }
}

/*
 * Appends the attribute string of GeneralAttributes.ISFEATURE as a literal; IsFeatureTrueCheck
 * wraps this block in get so the property is read.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder
import com.quadarix.mapbox.attributes.GeneralAttributes

internal class IsFeatureLiteral private constructor() : (ExpressionBuilder) -> Unit {
    override fun invoke(builder: ExpressionBuilder) {
        builder.literal(GeneralAttributes.ISFEATURE.attribute)
    }

    companion object {
        val instance = IsFeatureLiteral()
    }
}

/*
 * Appends the attribute string of GeneralAttributes.ISPOLYGON as a literal; IsPolygonTrueCheck
 * wraps this block in get so the property is read.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder
import com.quadarix.mapbox.attributes.GeneralAttributes

internal class IsPolygonLiteral private constructor() : (ExpressionBuilder) -> Unit {
    override fun invoke(builder: ExpressionBuilder) {
        builder.literal(GeneralAttributes.ISPOLYGON.attribute)
    }

    companion object {
        val instance = IsPolygonLiteral()
    }
}

/*
 * Appends the attribute string of GeneralAttributes.ISCLIPLAYER as a literal;
 * IsClipLayerFalseCheck wraps this block in get so the property is read.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder
import com.quadarix.mapbox.attributes.GeneralAttributes

internal class IsClipLayerLiteral private constructor() : (ExpressionBuilder) -> Unit {
    override fun invoke(builder: ExpressionBuilder) {
        builder.literal(GeneralAttributes.ISCLIPLAYER.attribute)
    }

    companion object {
        val instance = IsClipLayerLiteral()
    }
}

/*
 * Appends two eq expressions, the polygon attribute equal to true and the clip-layer attribute
 * equal to false; the enclosing expression that invokes this block decides how they combine.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

internal class NonClipPolygonFilter private constructor() : (ExpressionBuilder) -> Unit {
    override fun invoke(builder: ExpressionBuilder) {
        builder.apply {
            eq(IsPolygonTrueCheck.instance)
            eq(IsClipLayerFalseCheck.instance)
        }

    }

    companion object {
        val instance = NonClipPolygonFilter()
    }
}

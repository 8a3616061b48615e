/*
 * Supplies a get of the polygon attribute and literal true as eq operands, which
 * NonClipPolygonFilter uses.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

/**
 * Property get check for [GeneralAttributes.ISPOLYGON] property.
 */
internal object IsPolygonTrueCheck : (ExpressionBuilder) -> Unit {
    override fun invoke(builder: ExpressionBuilder) {
        builder.get(IsPolygonLiteral.instance)
        builder.literal(true)

    }

    /**
     * Returns the object itself, matching the companion instance of the class-based checks.
     */
    val instance
        get() = this
}

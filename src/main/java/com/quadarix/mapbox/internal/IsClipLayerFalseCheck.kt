/*
 * Supplies a get of the clip-layer attribute and literal false as eq operands, which
 * NonClipPolygonFilter uses.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

/**
 * Property get check for [GeneralAttributes.ISCLIPLAYER] property.
 */
internal object IsClipLayerFalseCheck : (ExpressionBuilder) -> Unit {
    override fun invoke(builder: ExpressionBuilder) {
        builder.get(IsClipLayerLiteral.instance)
        builder.literal(false)

    }

    /**
     * Returns the object itself, matching the companion instance of the class-based checks.
     */
    val instance
        get() = this
}

package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

internal class IsClipLayerFalseCheck private constructor() : (ExpressionBuilder) -> Unit {
    /**
     * Both eq operands; a missing clip flag is null, which never equals false.
     */
    override fun invoke(builder: ExpressionBuilder) {
        builder.get(IsClipLayerLiteral.instance)
        builder.literal(false)

    }

    companion object {
        val instance = IsClipLayerFalseCheck()
    }
}

package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Emits "labelMaxWidth", which LabelMaxWidthMatch reads as its match input.
 */
internal object LabelMaxWidthLiteral {
    fun apply(builder: Expression.ExpressionBuilder) {
        builder.literal("labelMaxWidth")
    }
}

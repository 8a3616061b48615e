package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

/**
 * Emits the same "labelMaxWidth" key as LabelMaxWidthDefault.
 */
internal object LabelMaxWidthGetter : (ExpressionBuilder) -> Unit {
    override fun invoke(builder: ExpressionBuilder) {
        builder.literal("labelMaxWidth")
    }
}

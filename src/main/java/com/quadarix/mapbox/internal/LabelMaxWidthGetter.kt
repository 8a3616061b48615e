package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

/**
 * Emits "labelMaxWidth"; LabelMaxWidthMatch reads this key for the fallback value. It is the same
 * "labelMaxWidth" key as LabelMaxWidthDefault.
 */
internal object LabelMaxWidthGetter : (ExpressionBuilder) -> Unit {
    fun apply(builder: Expression.ExpressionBuilder) {
        builder.literal("labelMaxWidth")
    }

    override fun invoke(builder: ExpressionBuilder) {
        apply(builder)
    }
}

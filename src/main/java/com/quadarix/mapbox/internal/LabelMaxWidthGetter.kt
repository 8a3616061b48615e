package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Emits "labelMaxWidth"; LabelMaxWidthMatch reads this key for the fallback value.
 */
internal object LabelMaxWidthGetter {
    fun apply(builder: Expression.ExpressionBuilder) {
        builder.literal("labelMaxWidth")
    }
}

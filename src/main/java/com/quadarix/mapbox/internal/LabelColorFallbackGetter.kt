package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

/**
 * Return the name of the labelColor feature property.
 * Used for 'data-driven styling'.
 */
internal object LabelColorFallbackGetter: Function1<ExpressionBuilder, Unit> {

    override fun invoke(builder: ExpressionBuilder) {
        builder.run {
            // Reads the same labelColor key as LabelColorGetter, so both yield the same
            // per-feature value.
            literal("labelColor")
        }
    }
}

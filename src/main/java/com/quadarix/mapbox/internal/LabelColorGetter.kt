package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

/**
 * Return the name of the labelColor feature property.
 * Used for 'data-driven styling'.
 */
internal object LabelColorGetter: Function1<ExpressionBuilder, Unit> {

    override fun invoke(builder: ExpressionBuilder) {
        builder.run {
            // Must match the per-feature property name exactly, since property lookups are
            // case-sensitive.
            literal("labelColor")
        }
    }
}

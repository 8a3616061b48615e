package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

/**
 * Return the name of the labelOpacity feature property.
 * Used for 'data-driven styling'.
 */
internal object LabelOpacityGetter: Function1<ExpressionBuilder, Unit> {

    override fun invoke(builder: ExpressionBuilder) {
        builder.run {
            // Must match the per-feature key exactly, or get yields null for that feature.
            literal("labelOpacity")
        }
    }
}

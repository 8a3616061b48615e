package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

/**
 * Return the name of the sort key feature property.
 */
internal object SortKeyGetter: Function1<ExpressionBuilder, Unit> {

    override fun invoke(builder: ExpressionBuilder) {
        builder.run {
            // Must match the key stored on each feature, or get yields null.
            literal("sortKey")
        }
    }
}

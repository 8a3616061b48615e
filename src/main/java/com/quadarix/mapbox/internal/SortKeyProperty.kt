package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

// Property-name literal used to look up the `sortKey` value.
internal object SortKeyProperty {
    /**
     * Renaming this key breaks lookups unless the feature property is renamed too.
     */
    fun apply(builder: Expression.ExpressionBuilder) {
        builder.literal("sortKey")
    }
}

package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Emits "sortKey", the same literal as SortKeyLiteral2, SortKeyName and SortKeyValue.
 */
internal object SortKeyGetter2 {
    fun apply(builder: Expression.ExpressionBuilder) {
        builder.literal("sortKey")
    }
}

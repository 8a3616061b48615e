package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Appends the string literal "sortKey" to the given expression builder.
 */
internal object SortKeyLiteral2 {
    fun apply(builder: Expression.ExpressionBuilder) {
        builder.literal("sortKey")
    }
}

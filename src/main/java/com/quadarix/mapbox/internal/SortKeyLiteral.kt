/*
 * Appends the literal sortKey to an expression builder; the private constructor leaves the
 * companion instance as the only object.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

internal class SortKeyLiteral private constructor() : (ExpressionBuilder) -> Unit {
    override fun invoke(builder: ExpressionBuilder) {
        builder.literal("sortKey")
    }

    companion object {
        val instance = SortKeyLiteral()
    }
}

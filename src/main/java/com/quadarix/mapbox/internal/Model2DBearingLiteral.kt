/*
 * Appends the string literal "model2DBearing" to the given expression builder.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal object Model2DBearingLiteral {
    fun apply(builder: Expression.ExpressionBuilder) {
        builder.literal("model2DBearing")
    }
}

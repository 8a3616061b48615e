/*
 * Appends the string literal "labelAnchor" to the given expression builder.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal object LabelAnchorLiteral {
    fun apply(builder: Expression.ExpressionBuilder) {
        builder.literal("labelAnchor")
    }
}

/*
 * Appends the string literal "formattedLabel" as the next argument of the caller's expression.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal object FormattedLabelExpression2 {

    internal fun buildExpression(
        builder: Expression.ExpressionBuilder
    ){
        builder.literal("formattedLabel")
    }
}

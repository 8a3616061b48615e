package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal object LabelMaxWidthMatch {
    // A labelMaxWidth of 0 is mapped to a very large width; any other value is used as is.
    fun apply(match: Expression.ExpressionBuilder) {
        // Operand order matters: input, label 0.0, output 9.999999999E9, then fallback value.
        match.get { LabelMaxWidthLiteral.apply(this) }
        match.literal(0.0)
        match.literal(9.999999999E9)
        match.get { LabelMaxWidthGetter.apply(this) }
    }
}

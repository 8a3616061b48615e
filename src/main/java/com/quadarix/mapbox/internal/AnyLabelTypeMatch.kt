/*
 * Two equality tests for any() in AllLabelFilter, so a feature needs only one to hold.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal val AnyLabelTypeMatch: (Expression.ExpressionBuilder.() -> Unit) = {
    eq(HasMarkerEqualsTrueExpression::buildExpression)
    eq(FloatingLabelTypeMatch)
}

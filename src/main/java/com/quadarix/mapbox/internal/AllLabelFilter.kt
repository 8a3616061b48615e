/*
 * Adds three conditions to an enclosing builder: two equality tests, then an any() over the
 * AnyLabelTypeMatch tests.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal val AllLabelFilter: (Expression.ExpressionBuilder.() -> Unit) =
    {
        eq(IsFeatureEqualsTrueExpression::buildExpression)
        eq(HasCollisionEqualsTrueExpression::buildExpression)
        any(AnyLabelTypeMatch)
    }

package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

/**
 * Composition filter for labels: two equals checks and any of [LabelTypeAnyOf].
 */
internal object CompositeLabelFilter: Function1<ExpressionBuilder, Unit> {
    override fun invoke(builder: ExpressionBuilder) {
        builder.run {
            // A feature missing one of these properties reads null through get, fails the
            // comparison and is left out.
            eq(IsFeatureTrueCheck.instance)

            eq(HasCollisionFalseCheck.instance)

            // Any of the label type checks
            any(LabelTypeAnyOf)
        }
    }
}

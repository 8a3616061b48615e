package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

/**
 * Filter to show only features that are 2D features and
 * have elevated2DModel set to false.
 */
internal object Feature2DFilter: Function1<ExpressionBuilder, Unit> {
    override fun invoke(builder: ExpressionBuilder) {
        // A feature must carry elevated2DModel explicitly set to false; a missing key reads null
        // and fails.
        builder.run {
            // Only render 2D features
            eq(Is2DFeatureTrueCheck)

            // Only render non-elevated2DModel
            eq(Elevated2DModelFalseCheck)
        }
    }
}

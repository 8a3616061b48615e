package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

/**
 * Return the name of the elevated2DModel feature property.
 */
internal object Elevated2DModelGetter: Function1<ExpressionBuilder, Unit> {
    override fun invoke(builder: ExpressionBuilder) {
        builder.run {
            // A plain string key, unlike the GeneralAttributes keys used by the other checks.
            literal("elevated2DModel")
        }
    }
}

package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

/**
 * Return the name of the fillOpacity feature property.
 * Used for 'data-driven styling'.
 */
internal object FillOpacityGetter: Function1<ExpressionBuilder, Unit> {

    override fun invoke(builder: ExpressionBuilder) {
        builder.run {
            // A feature without a fillOpacity property reads null through get.
            literal("fillOpacity")
        }
    }
}

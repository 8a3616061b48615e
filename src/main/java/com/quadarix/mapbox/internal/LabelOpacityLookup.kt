package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Expression: Lookup of the labelOpacity property Indicates an expression containing a get evaluation.
 */
internal object LabelOpacityLookup: (Expression.ExpressionBuilder) -> Unit {

    /**
     * Expression expression builder body.
     *
     * @param expBuilder Expression expression builder
     */
    override operator fun invoke(expBuilder: Expression.ExpressionBuilder): Unit {

        // Exact key; a feature without labelOpacity yields null from get.
        expBuilder.literal("labelOpacity")
    }

}

package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Expression: Lookup of the iconPlacement property Indicates an expression containing a get evaluation.
 */
internal object IconPlacementLookup: (Expression.ExpressionBuilder) -> Unit {

    /**
     * Expression expression builder body.
     *
     * @param expBuilder Expression expression builder
     */
    override operator fun invoke(expBuilder: Expression.ExpressionBuilder): Unit {

        // Exact, case-sensitive key; a feature without iconPlacement yields null from get.
        expBuilder.literal("iconPlacement")
    }

}

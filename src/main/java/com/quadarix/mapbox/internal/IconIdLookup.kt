package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Expression: Lookup icon identifier Indicates an expression containing a get evaluation.
 */
internal object IconIdLookup: (Expression.ExpressionBuilder) -> Unit {

    /**
     * Expression expression builder body.
     *
     * @param expBuilder Expression expression builder
     */
    override operator fun invoke(expBuilder: Expression.ExpressionBuilder): Unit {

        // Key read by IconImageExpression; its spelling must match the feature property.
        expBuilder.literal("iconId")
    }

}

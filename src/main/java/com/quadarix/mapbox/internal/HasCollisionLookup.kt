package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Expression: Lookup of the hasCollision property Indicates an expression containing a get evaluation.
 */
internal object HasCollisionLookup: (Expression.ExpressionBuilder) -> Unit {

    /**
     * Expression expression builder body.
     *
     * @param expBuilder Expression expression builder
     */
    override operator fun invoke(expBuilder: Expression.ExpressionBuilder): Unit {

        // Key compared against false by HasCollisionFalseMatch; it must match exactly.
        expBuilder.literal("hasCollision")
    }

}

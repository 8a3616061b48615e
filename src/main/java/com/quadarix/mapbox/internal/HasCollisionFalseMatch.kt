package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Expression: Match features that do not have any collisions. Indicates an expression containing an
 * eq evaluation.
 */
internal object HasCollisionFalseMatch: (Expression.ExpressionBuilder) -> Unit {

    /**
     * Expression expression builder body.
     *
     * @param expBuilder Expression expression builder
     */
    override operator fun invoke(expBuilder: Expression.ExpressionBuilder): Unit {

        expBuilder.get(HasCollisionLookup)

        // Only a boolean false passes; a missing hasCollision reads as null and fails this check.
        expBuilder.literal(false)
    }
}

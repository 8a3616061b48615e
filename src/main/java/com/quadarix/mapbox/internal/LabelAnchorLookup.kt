package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Expression: lookup label anchor Indicates an expression containing a get evaluation.
 */
internal object LabelAnchorLookup: (Expression.ExpressionBuilder) -> Unit {

    /**
     * Expression expression builder body.
     *
     * @param expBuilder Expression expression builder
     */
    override operator fun invoke(expBuilder: Expression.ExpressionBuilder): Unit {

        // Exact key of the anchor property; a missing property reads as null.
        expBuilder.literal("labelAnchor")
    }

}

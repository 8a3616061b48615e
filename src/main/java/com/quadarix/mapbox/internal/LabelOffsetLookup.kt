package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Expression: Lookup of the labelOffSet property Indicates an expression containing a get evaluation.
 */
internal object LabelOffsetLookup: (Expression.ExpressionBuilder) -> Unit {

    /**
     * Expression expression builder body.
     *
     * @param expBuilder Expression expression builder
     */
    override operator fun invoke(expBuilder: Expression.ExpressionBuilder): Unit {

        // The key is spelled with a capital S and must match the property name exactly as written.
        expBuilder.literal("labelOffSet")
    }
}

package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Expression: Lookup of the labelColor property Indicates an expression containing a get evaluation.
 */
internal object LabelColorLookup: (Expression.ExpressionBuilder) -> Unit {

    /**
     * Expression expression builder body.
     *
     * @param expBuilder Expression expression builder
     */
    override operator fun invoke(expBuilder: Expression.ExpressionBuilder): Unit {

        // Case-sensitive property key; features lacking it make get return null.
        expBuilder.literal("labelColor")
    }

}

package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Expression: Lookup of the labelBearing property Indicates an expression containing a get evaluation.
 */
internal object LabelBearingLookup: (Expression.ExpressionBuilder) -> Unit {

    /**
     * Expression expression builder body.
     *
     * @param expBuilder Expression expression builder
     */
    override operator fun invoke(expBuilder: Expression.ExpressionBuilder): Unit {

        // Exact property key; a feature without labelBearing yields null from get.
        expBuilder.literal("labelBearing")
    }

}

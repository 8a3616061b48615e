package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Expression: Lookup feature label Indicates an expression containing a get evaluation.
 */
internal object FormattedLabelLookup: (Expression.ExpressionBuilder) -> Unit {

    /**
     * Expression expression builder body.
     *
     * @param expBuilder Expression expression builder
     */
    override operator fun invoke(expBuilder: Expression.ExpressionBuilder): Unit {

        // Exact key of the label text; a missing property makes get return null.
        expBuilder.literal("formattedLabel")
    }

}

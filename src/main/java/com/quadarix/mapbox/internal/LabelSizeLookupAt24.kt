package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Expression: Lookup of the labelSize property used at zoom 24 Indicates an expression containing a get evaluation.
 */
internal object LabelSizeLookupAt24: (Expression.ExpressionBuilder) -> Unit {

    /**
     * Expression expression builder body.
     *
     * @param expBuilder Expression expression builder
     */
    override operator fun invoke(expBuilder: Expression.ExpressionBuilder): Unit {

        // Case-sensitive feature property key; a feature without it makes get return null.
        expBuilder.literal("labelSize")
    }
}

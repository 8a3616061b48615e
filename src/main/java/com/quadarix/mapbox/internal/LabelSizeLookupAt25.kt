package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Expression: Lookup of the labelSize property used at zoom 25 Indicates an expression containing a get evaluation.
 */
internal object LabelSizeLookupAt25 : (Expression.ExpressionBuilder) -> Unit {

    /**
     * Expression expression builder body.
     *
     * @param expBuilder Expression expression builder
     */
    override operator fun invoke(expBuilder: Expression.ExpressionBuilder): Unit {

        // Same key as LabelSizeLookupAt24, so the zoom 24 and 25 stops scale one property.
        expBuilder.literal("labelSize")
    }

}

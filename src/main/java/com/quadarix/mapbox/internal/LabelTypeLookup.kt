package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Expression: Lookup label type Indicates an expression containing a get evaluation.
 */
internal object LabelTypeLookup: (Expression.ExpressionBuilder) -> Unit {

    /**
     * Expression expression builder body.
     *
     * @param expBuilder Expression expression builder
     */
    override operator fun invoke(expBuilder: Expression.ExpressionBuilder): Unit {

        // Key compared by GraphicLabelTypeMatch; it must match the property name exactly.
        expBuilder.literal("labelType")
    }

}

package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.quadarix.core.MPLabelType

/**
 * Expression: lookup features with label type graphic Indicates an expression containing an eq evaluation.
 */
internal object GraphicLabelTypeMatch: (Expression.ExpressionBuilder) -> Unit {

    /**
     * Expression expression builder body.
     *
     * @param expBuilder Expression expression builder
     */
    override operator fun invoke(expBuilder: Expression.ExpressionBuilder): Unit {

        // A feature without labelType gives null here and never equals the literal.
        expBuilder.get(LabelTypeLookup)

        // Equality does not convert types, so the stored labelType must have the same type as
        // typeValue.
        val typeValue = MPLabelType.GRAPHIC.typeValue
        expBuilder.literal(typeValue)
    }

}

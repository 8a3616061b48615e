package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.quadarix.mapbox.attributes.GeneralAttributes

/**
 * Expression: Lookup key-value that indicates feature Indicates an expression containing a get evaluation.
 */
internal object IsFeatureLookup: (Expression.ExpressionBuilder) -> Unit {

    /**
     * Expression expression builder body.
     *
     * @param expBuilder Expression expression builder
     */
    override operator fun invoke(expBuilder: Expression.ExpressionBuilder): Unit {

        // The key comes from GeneralAttributes rather than a string literal, so renaming it there
        // changes this lookup.
        expBuilder.literal(GeneralAttributes.ISFEATURE.attribute)
    }

}

package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Expression: match all feature identifiers where isFeature is true
 */
internal object IsFeatureTrueMatch: (Expression.ExpressionBuilder) -> Unit {

    /**
     * Expression expression builder body.
     *
     * @param expBuilder Expression expression builder
     */
    override operator fun invoke(expBuilder: Expression.ExpressionBuilder): Unit {

        expBuilder.get(IsFeatureLookup)

        // Only a boolean true matches; a missing value or the string "true" does not.
        expBuilder.literal(true)
    }

}

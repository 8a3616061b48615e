package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Expression: match and apply filter for features that are of label type graphic, does not have collisions, and that
 * have the key value for isFeature set to true Indicates an expression containing an all evaluation.
 */
internal object GraphicLabelFilter2: (Expression.ExpressionBuilder) -> Unit {

    /**
     * Expression expression builder body.
     *
     * @param expBuilder Expression expression builder
     */
    override operator fun invoke(expBuilder: Expression.ExpressionBuilder): Unit {

        // Each eq adds one operand to the builder passed in; a feature missing any of the three
        // properties fails that check.
        expBuilder.eq(GraphicLabelTypeMatch)

        expBuilder.eq(HasCollisionFalseMatch)

        expBuilder.eq(IsFeatureTrueMatch)
    }

}

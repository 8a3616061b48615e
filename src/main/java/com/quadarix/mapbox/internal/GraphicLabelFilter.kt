/*
 * Builds a filter that matches only labels meeting three conditions: the label type equals the
 * GRAPHIC type value, "hasCollision" is true, and the ISFEATURE attribute is true. build adds the
 * three equality checks one after another to the caller's builder, so the enclosing expression
 * decides how they combine.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.quadarix.core.MPLabelType
import com.quadarix.mapbox.attributes.GeneralAttributes

internal object GraphicLabelFilter {
    /**
     * Each eq block gets its operands from a nested object: first a property lookup, then the
     * literal that property must equal.
     */
    fun build(builder: Expression.ExpressionBuilder) {
        builder.eq {
            GraphicLabelTypeCheck.build(this)
        }
        builder.eq {
            CollisionCheck.build(this)
        }
        builder.eq {
            FeatureCheck.build(this)
        }
    }

    private object GraphicLabelTypeCheck {
        fun build(builder: Expression.ExpressionBuilder) {
            // Under Mapbox expression rules, a feature without this property yields null here, so
            // the equality is false and the feature does not match.
            builder.get {
                LabelTypeKey.build(this)
            }
            builder.literal(MPLabelType.GRAPHIC.typeValue)
        }

        private object LabelTypeKey {
            fun build(builder: Expression.ExpressionBuilder) {
                builder.literal("labelType")
            }
        }
    }

    private object CollisionCheck {
        fun build(builder: Expression.ExpressionBuilder) {
            builder.get {
                CollisionKey.build(this)
            }
            builder.literal(true)
        }

        private object CollisionKey {
            fun build(builder: Expression.ExpressionBuilder) {
                builder.literal("hasCollision")
            }
        }
    }

    private object FeatureCheck {
        fun build(builder: Expression.ExpressionBuilder) {
            builder.get {
                IsFeatureKey.build(this)
            }
            builder.literal(true)
        }

        private object IsFeatureKey {
            fun build(builder: Expression.ExpressionBuilder) {
                builder.literal(GeneralAttributes.ISFEATURE.attribute)
            }
        }
    }
}

/*
 * Pushes the GeneralAttributes.ISPOLYGON attribute name as a literal, so that a get expression
 * built with this block reads the feature property of that name.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder
import com.quadarix.mapbox.attributes.GeneralAttributes

/**
 * Return the name of the isPolygon feature property.
 */
internal object IsPolygonAttributeGetter: Function1<ExpressionBuilder, Unit> {

    override fun invoke(builder: ExpressionBuilder) {
        builder.run {
            literal(GeneralAttributes.ISPOLYGON.attribute)
        }
    }
}

package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

/**
 * Property get check for [GeneralAttributes.ISPOLYGON] property.
 */
internal object IsPolygonTrueCheck: Function1<ExpressionBuilder, Unit> {
    override fun invoke(p1: ExpressionBuilder) {
        p1.run {
            get(IsPolygonAttributeGetter)

            // Built as get then literal; a missing property reads null, which never equals true.
            literal(true)
        }
    }
}

package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

/**
 * Property get check for [GeneralAttributes.ISCLIPLAYER] property.
 */
internal object IsClipLayerFalseCheck: Function1<ExpressionBuilder, Unit> {
    override fun invoke(p1: ExpressionBuilder) {
        p1.run {
            get(IsClipLayerAttributeGetter)

            // A feature without the property reads null, which is not equal to false, so it fails.
            literal(false)
        }
    }
}

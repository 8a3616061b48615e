package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

/**
 * Filter to show only polygons that are not
 * clip-layer polygons.
 */
internal object PolygonNonClipFilter: Function1<ExpressionBuilder, Unit> {
    override fun invoke(builder: ExpressionBuilder) {
        // Both properties must be present on a feature; a missing one reads null and fails its
        // check.
        builder.run {
            // Only render polygons
            eq(IsPolygonTrueCheck)

            // Only render non-clip-layer polygons
            eq(IsClipLayerFalseCheck)
        }
    }
}

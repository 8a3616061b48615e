/*
 * Builds a get of the feature property "labelGraphicId", through LabelGraphicIdLiteral, inside an
 * image expression.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ImageBuilder

internal object LabelGraphicExpression2 : (ImageBuilder) -> Unit {
    override fun invoke(builder: ImageBuilder) {
        builder.get(LabelGraphicIdLiteral)
    }
}

package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Emits "model2DImageId", the property key that ImageIdExpression reads for the image.
 */
internal object Model2DImageIdLiteral {
    fun apply(builder: Expression.ExpressionBuilder) {
        builder.literal("model2DImageId")
    }
}

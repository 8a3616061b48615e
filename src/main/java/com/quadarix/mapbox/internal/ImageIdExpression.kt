/*
 * Builds an image expression that reads the image id from the "model2DImageId" feature property.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal object ImageIdExpression {
    fun apply(image: Expression.ImageBuilder) {
        image.get { Model2DImageIdLiteral.apply(this) }
    }
}

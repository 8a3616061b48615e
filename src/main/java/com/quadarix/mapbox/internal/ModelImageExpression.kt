/*
 * Fills an image expression with a lookup of model2DImageId, so each feature supplies its own
 * image id.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal object ModelImageExpression {

    internal fun buildImage(
        builder: Expression.ImageBuilder
    ){
        builder.get { literal("model2DImageId") }
    }
}

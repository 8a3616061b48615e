/*
 * Fills an image expression with a lookup of labelGraphicId, so each feature supplies its own
 * image id.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal object LabelGraphicExpression {

    internal fun buildImage(
        builder: Expression.ImageBuilder
    ){
        builder.get { literal("labelGraphicId") }
    }
}

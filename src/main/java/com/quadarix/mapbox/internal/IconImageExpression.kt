package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Expression: image taken from the iconId property.
 */
internal object IconImageExpression: (Expression.ImageBuilder) -> Unit {

    /**
     * Expression image builder body.
     *
     * @param imageBuilder Expression image builder
     */
    override operator fun invoke(imageBuilder: Expression.ImageBuilder): Unit {

        // The property value is used as an image name, so it must match an image added to the
        // style.
        imageBuilder.get(IconIdLookup)
    }
}

/*
 * Removes the named image from the current style, skipping the call when no style is loaded.
 */
package com.quadarix.mapbox.internal

internal object RemoveStyleImageTask {

    internal fun remove(
        renderer: MapRenderer,
        imageId: String
    ) =renderer.mapProvider.style?.removeStyleImage(imageId)

}

/*
 * Removes an image the style reports as unused, but only if the renderer's own id set held it,
 * under the renderer's lock.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.StyleImageRemoveUnused

internal suspend fun MapRenderer.removeUnusedImage(unusedId: StyleImageRemoveUnused) =
    synchronized(lock) { if (styleImageIds.remove(unusedId.imageId)) mapProvider.style?.removeStyleImage(unusedId.imageId) }

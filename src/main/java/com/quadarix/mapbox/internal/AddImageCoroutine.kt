package com.quadarix.mapbox.internal

import android.graphics.Bitmap

/**
 * Adds [bitmap] to the current style under the id [label]; returns null when no style is loaded.
 */
internal suspend fun MapRenderer.addImageCoroutine(label: String, bitmap: Bitmap) =
    mapProvider.style?.addImage(label, bitmap)

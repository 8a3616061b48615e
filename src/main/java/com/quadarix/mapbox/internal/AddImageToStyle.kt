package com.quadarix.mapbox.internal

import android.graphics.Bitmap

internal fun addImageToStyle(renderer: MapRenderer, label: String, bitmap: Bitmap) {
    // Does nothing when there is no style.
    renderer.mapProvider.style?.addImage(label, bitmap)
}

package com.quadarix.mapbox.internal

import android.graphics.Bitmap

internal fun addImageToStyle(renderer: MapRenderer, label: String, bitmap: Bitmap) {
    // Does nothing when getStyle() returns null.
    renderer.mapProvider.getStyle()?.addImage(label, bitmap)
}

/*
 * Registers a bitmap as a stretchable style image for a graphic label. The renderer converts the
 * maker's X and Y stretch arrays and its content area, and the results go to addStyleImage under
 * the label id. Errors are logged and not rethrown.
 */
package com.quadarix.mapbox.internal

import android.graphics.Bitmap

import com.quadarix.core.MPDebugLog
import com.quadarix.core.MPViewMaker
import com.quadarix.core.TAG

import kotlinx.coroutines.CoroutineScope

internal fun createGraphicLabelImage(
    renderer: MapRenderer,
    label: String,
    content: Bitmap,
    maker: MPViewMaker,
    scope: CoroutineScope
) {
    try {
        // A null array throws here, so no image is added unless all three values exist; the catch
        // below turns the throw into a log entry.
        val stretchX = maker.graphicStretchX?.let { renderer.arrayToImageStretch(it) }
            ?: throw IllegalArgumentException("A graphic label requires stretch points on the X axis")
        val stretchY = maker.graphicStretchY?.let { renderer.arrayToImageStretch(it) }
            ?: throw IllegalArgumentException("A graphic label requires stretch points on the Y axis")
        val contentArea = maker.graphicContent?.let { renderer.arrayToImageContent(it) }
            ?: throw IllegalArgumentException("A graphic label requires a content area")
        renderer.addStyleImage(
            id = label,
            image = content,
            imageStretchesWidth = stretchX,
            imageStretchesHeight = stretchY,
            imageContent = contentArea
        )
    } catch (e: Exception) {
        MPDebugLog.LogE(scope.TAG, e.message ?: "An unknown error occurred when creating Graphic Label Image")
    }
}

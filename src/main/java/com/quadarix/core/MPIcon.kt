/*
 * Composites bitmaps into one marker icon, holding one bitmap per MPAlign slot. The CENTER layer
 * is the anchor that the other layers are placed around. add and remove change the layers under a
 * lock on the layer map, and any real change clears the cached bitmap, bounds and id. draw builds
 * the composite on demand, caches it and hashes it into the id. So id reads NO_ID until draw has
 * run after the latest change.
 */
package com.quadarix.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import java.util.EnumMap
import kotlin.math.abs

class MPIcon internal constructor(layer: MarkerIcon) {
    private val layers: MutableMap<MPAlign, Bitmap> = EnumMap(MPAlign::class.java)
    /**
     * Destination rectangle for each layer, in composite pixel coordinates; filled by
     * computeBounds.
     */
    private val rects: MutableMap<MPAlign, RectF> = EnumMap(MPAlign::class.java)
    private var cachedId: String? = null
    private var cachedSize: RectF? = null
    private var bitmap: Bitmap? = null

    init {
        layer.icon?.let { layers[layer.align] = it }
    }

    private fun computeBounds(): RectF {
        // Without a CENTER layer, nothing is placed and a 1x1 box is returned.
        val icon = layers[MPAlign.CENTER] ?: return RectF(0f, 0f, 1f, 1f)
        val bounds = RectF(0f, 0f, icon.width.toFloat(), icon.height.toFloat())
        bounds.offset(-icon.width / 2f, -icon.height / 2f)
        rects[MPAlign.CENTER] = RectF(bounds)
        // Side layers are centred 90% of the way from the centre to the CENTER icon's edge. For
        // example, a 100x80 centre puts the middle of RIGHT_TOP at (45, -36).
        val maxOffsetX = icon.width / 2f * 0.9f
        val maxOffsetY = icon.height / 2f * 0.9f
        for ((key, value) in layers) {
            if (key == MPAlign.CENTER) continue
            val r = RectF(0f, 0f, value.width.toFloat(), value.height.toFloat())
            r.offset(-value.width / 2f, -value.height / 2f)
            when (key) {
                MPAlign.CENTER -> {}
                MPAlign.LEFT_TOP -> r.offset(-maxOffsetX, -maxOffsetY)
                MPAlign.RIGHT_TOP -> r.offset(maxOffsetX, -maxOffsetY)
                MPAlign.CENTER_TOP -> r.offset(0f, -maxOffsetY)
                MPAlign.CENTER_BOTTOM -> r.offset(0f, maxOffsetY)
                MPAlign.CENTER_LEFT -> r.offset(-maxOffsetX, 0f)
                MPAlign.CENTER_RIGHT -> r.offset(maxOffsetX, 0f)
                MPAlign.LEFT_BOTTOM -> r.offset(-maxOffsetX, maxOffsetY)
                MPAlign.RIGHT_BOTTOM -> r.offset(maxOffsetX, maxOffsetY)
            }
            bounds.union(r)
            rects[key] = r
        }
        // The union always contains the centre box, so left and top are never positive and abs
        // gives the shift that moves the top-left to the origin. Example: a 100x80 centre with a
        // 20x20 RIGHT_TOP layer gives the union (-50,-46)-(55,40). It becomes (0,0)-(105,86).
        val negX = abs(bounds.left)
        val negY = abs(bounds.top)

        for (rect in rects.values) rect.offset(negX, negY)

        bounds.offset(negX, negY)
        cachedSize = bounds
        return bounds
    }

    private fun buildBitmap(): Bitmap {
        val centerImg = layers[MPAlign.CENTER]
        // A lone CENTER layer is returned as is, with no canvas work.
        if (layers.size == 1 && centerImg != null) {
            bitmap = centerImg
            return centerImg
        }
        val b = computeBounds()
        // The float bounds are truncated to whole pixels.
        val res = Bitmap.createBitmap(
            b.width().toInt(), b.height().toInt(),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(res)
        for ((key, value) in layers) {
            val r = rects[key] ?: continue
            // Each layer is scaled to fill its rect. Layers paint in MPAlign declaration order
            // (EnumMap order), so later slots cover earlier ones.
            canvas.drawBitmap(value, null, r, Paint())
        }
        bitmap = res
        return res
    }

    private fun reset() {
        cachedId = null
        bitmap = null
        cachedSize = null
    }

    fun add(layer: MarkerIcon) {
        synchronized(layers) {
            val current = layers[layer.align]
            // A null icon, or a bitmap equal to the current one, leaves the layers and caches
            // untouched.
            if (layer.icon != null && current != layer.icon) {
                layers[layer.align] = layer.icon ?: return@synchronized
                reset()
            }
        }
    }

    val id: String
        get() = cachedId ?: "NO_ID"

    val size: RectF
        get() = cachedSize ?: computeBounds()

    fun draw(): Bitmap {
        synchronized(layers) {
            var res = bitmap
            if (res != null) {
                return res
            }
            res = buildBitmap()
            cachedId = IconCache.hashBitmap(res)
            return res
        }
    }

    fun remove(layer: MarkerIcon) {
        synchronized(layers) {
            // Caches are cleared only when the slot actually held a bitmap.
            if (layers.remove(layer.align) != null) {
                reset()
            }
        }
    }
}

/*
 * Describes a route stop marker at an anchor, with an image, an optional label and a random UUID
 * id per instance.
 */
package com.quadarix.core

import android.graphics.Bitmap
import java.util.UUID

class MPStopModel @JvmOverloads constructor(
    val anchor: MPPoint,
    val image: Bitmap,
    val label: String? = null
) {
    var iconId: String? = null
    var id: String = UUID.randomUUID().toString()
    var iconPlacement = MPIconPlacement.CENTER
    var legIndex: Int? = null
}

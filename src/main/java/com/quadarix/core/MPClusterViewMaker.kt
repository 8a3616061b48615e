/*
 * Builds the view for a cluster. The image is the supplied bitmap when one is given. Otherwise it
 * is the location's own icon, enlarged and passed through the group-icon factory with size.
 */
package com.quadarix.core

import android.graphics.Bitmap

class MPClusterViewMaker(location: MPLocation, displayRule: MPDisplayRule, zoom: Float, cameraBearing: Float, eGeometry: MPDerivedGeometry? = null, wGeometry: MPDerivedGeometry? = null, val img:Bitmap?,
val size:Int = 0):
 MPViewMaker(location, displayRule, zoom, cameraBearing, eGeometry, wGeometry) {

    val location: MPLocation = location

    /**
     * With no icon, a blank 1x1 ARGB bitmap is returned, so image never yields null.
     */
    private fun createGroupIcon(icon: Bitmap?, number: Int): Bitmap {
         return icon?.let { b: Bitmap  ->
             var scale = 1.2f
             var w = b.width
             var h = b.height

             // Example: a 40x30 icon becomes 48x36 before it is passed to the group-icon factory.
             w = (w * scale).toInt()
             h = (h * scale).toInt()

             GroupIconFactory.getDefaultPoiGroupIcon(
                 BitmapUtils.scaleBitmap(
                     b, w, h, false
                 ), number
             )
        } ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    }

    /**
     * When img is null, each read of image builds the group icon again, and this hash triggers one
     * such build.
     */
    override val iconId: String
    get() = IconCache.hashBitmap(image)

    override val image: Bitmap
    get() =  img?:createGroupIcon(location.buildIconResult().icon, size)

    override val locationType: String
    get() = "cluster"
}

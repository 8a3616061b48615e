/*
 * Builds the view for a venue clip. It differs from MPViewMaker only by turning isClipMapModels
 * on.
 */
package com.quadarix.core

class MPVenueClipViewMaker internal constructor(
    location: MPLocation,
    displayRule: MPDisplayRule,
    zoom: Float,
    cameraBearing: Float,
    eGeometry: MPDerivedGeometry?,
    wGeometry: MPDerivedGeometry?
) : MPViewMaker(location, displayRule, zoom, cameraBearing, eGeometry, wGeometry) {
    override val isClipMapModels: Boolean
        get() = true
}

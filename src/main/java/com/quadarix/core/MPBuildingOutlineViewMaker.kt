/*
 * Builds the view for a building outline. Every selection and click flag is off, and no marker, 2D
 * model or 3D model is shown. The polygon fill opacity is zero. All constructor inputs go
 * unchanged to MPViewMaker.
 */
package com.quadarix.core

class MPBuildingOutlineViewMaker(
        location: MPLocation,
        displayRule: MPDisplayRule,
        zoom: Float,
        cameraBearing: Float,
        eGeometry: MPDerivedGeometry?,
        wGeometry: MPDerivedGeometry?
) : MPViewMaker(location, displayRule, zoom, cameraBearing, eGeometry, wGeometry) {

    override val isSelectable: Boolean
        get() = false
    override val isMarkerClickable: Boolean
        get() = false
    override val isModel2DClickable: Boolean
        get() = false
    override val isModel3DClickable: Boolean
        get() = false
    override val has3DModel: Boolean
        get() = false
    override val has2DModel: Boolean
        get() = false
    override val hasMarker: Boolean
        get() = false

    override val polygonFillOpacity: Double
        get() = 0.0
}

/*
 * Builds the view for a floor plan. Its geometry comes from the wGeometry argument, and it always
 * sorts with the fixed key 1.0. It is neither selectable nor clickable, and it shows no marker or
 * model.
 */
package com.quadarix.core

class MPFloorPlanViewMaker internal constructor(
    location: MPLocation,
    displayRule: MPDisplayRule,
    zoom: Float,
    cameraBearing: Float,
    eGeometry: MPDerivedGeometry?,
    wGeometry: MPDerivedGeometry?
) : MPViewMaker(location, displayRule, zoom, cameraBearing, eGeometry, wGeometry) {
    /**
     * Stored as a property so that the geometry getter can read it.
     */
    val wGeometry: MPDerivedGeometry? = wGeometry

    /**
     * Null when no wGeometry was passed.
     */
    override val geometry: MPGeometry?
        get() = wGeometry?.geometry

    override val sortKey: Double
        get() = 1.0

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

    override val locationType: String
        get() = "floorPlan"
}

package com.quadarix.core

/**
 * The derived geometry of a kind (walls, extrusions or floor plans) by location or floor id.
 */
internal typealias DerivedDataCollection = GeometryIndex

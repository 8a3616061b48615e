/*
 * Declares the three callbacks a listener of location sources gets, each naming the source by its
 * integer id, and gives the interface a second name.
 */
package com.quadarix.core

/**
 * Told when the locations of a source are updated or removed, or the source changes status.
 */
interface LocationsListener {
    fun onLocationsUpdated(locations: List<MPLocation>, sourceId: Int)

    fun onLocationsRemoved(locations: List<MPLocation>, sourceId: Int)

    fun onStatusChanged(status: MPLocationSourceStatus, sourceId: Int)
}

/**
 * The name QuadaRixInternal gives the same listener.
 */
typealias LocationsUpdatedListener = LocationsListener

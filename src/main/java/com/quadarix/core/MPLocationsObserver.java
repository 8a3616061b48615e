/*
 * Callbacks a location source makes to its observers, each naming the source, for updated or
 * deleted locations and for a new status.
 */
package com.quadarix.core;

import java.util.List;

/**
 * Observes the locations of a location source.
 */
public interface MPLocationsObserver
{
    void onLocationsUpdated( List<MPLocation> locations, MPLocationSource source );

    void onLocationsDeleted( List<MPLocation> locations, MPLocationSource source );

    void onStatusChanged( MPLocationSourceStatus status, MPLocationSource source );
}

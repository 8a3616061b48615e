/*
 * Defines what the location service needs from a source: observer registration for changes, its
 * current locations, an id and a status.
 */
package com.mapspeople.micommon;

import java.util.ArrayList;

/**
 * A source of locations for the location service.
 */
public interface MILocationSource
{
    void addLocationsObserver( MILocationsObserver observer );

    void removeLocationsObserver( MILocationsObserver observer );

    int sourceId();

    /**
     * A raw list, which the service reads as MILocation objects.
     */
    ArrayList getLocations();

    MILocationSourceStatus status();
}

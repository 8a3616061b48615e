/*
 * The contract a location source keeps: it hands out its locations and status, tells registered
 * observers of changes, is told apart by its source id, and can drop its cache or be ended.
 */
package com.quadarix.core;

import java.util.List;

/**
 * A source of locations for the SDK: the service's, or one an app makes. Observers hear when its
 * locations or status change.
 */
public interface MPLocationSource
{
    void addLocationsObserver( MPLocationsObserver observer );

    void removeLocationsObserver( MPLocationsObserver observer );

    List<MPLocation> getLocations();

    MPLocationSourceStatus getStatus();

    /**
     * @return the id that tells the source apart from the others
     */
    int getSourceId();

    /**
     * Drops the locations the source keeps.
     */
    void clearCache();

    /**
     * Ends the source; it loads nothing more.
     */
    void terminate();
}

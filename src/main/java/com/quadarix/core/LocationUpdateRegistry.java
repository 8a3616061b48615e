/*
 * Keeps one process-wide list of listeners and calls each, in the order they registered, with the
 * locations passed to dispatchLocations.
 */
package com.quadarix.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the locations that the map is about to draw to every registered listener.
 */
final class LocationUpdateRegistry
{
    private static final LocationUpdateRegistry instance = new LocationUpdateRegistry();

    /**
     * A copy-on-write list lets dispatch loop over a snapshot while other threads register or
     * clear.
     */
    private final List<OnWillUpdateLocationsOnMap> listeners = new CopyOnWriteArrayList<>();

    private LocationUpdateRegistry()
    {
    }

    static LocationUpdateRegistry getInstance()
    {
        return instance;
    }

    void register( OnWillUpdateLocationsOnMap listener )
    {
        // A listener already present is skipped, so it hears each dispatch once.
        if( !listeners.contains( listener ) ) {
            listeners.add( listener );
        }
    }

    void dispatchLocations( List<MPLocation> locations )
    {
        for( OnWillUpdateLocationsOnMap listener : listeners ) {
            listener.onWillUpdateLocationsOnMap( locations );
        }
    }

    /**
     * Drops every listener, as when the map control that registered them is gone.
     */
    void clear()
    {
        listeners.clear();
    }
}

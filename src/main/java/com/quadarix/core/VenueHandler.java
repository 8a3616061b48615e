/*
 * Loads a venue's data in two stages. The constructor starts a SolutionLoader at once, and only
 * when that loader calls back does loadRouting fetch the graph and then the route elements through
 * two ServiceDataLoaders. The listener hears once both routing loads have answered. The getters
 * read whatever the loaders hold in memory, and destroy stops all three loaders.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

import java.lang.ref.WeakReference;

/**
 * Loads and holds the data of one venue, or of the whole solution when the venue is null: its
 * buildings, floors, locations and geometry (through a {@link SolutionLoader}), then its routing
 * data: {apiKey}/api/graph?venue={venueId} and {apiKey}/api/routeelements?venue={venueId}, JSON
 * objects of {@link GraphCollection} and {@link RouteElementCollection}.
 */
class VenueHandler
{
    private final SolutionLoader solutionLoader;
    private final CachedDataLoader graphLoader;
    private final CachedDataLoader routeElementLoader;

    /**
     * Starts loading at once; the listener hears when the venue's data and routing data are in,
     * with the first error of the routing data.
     */
    VenueHandler( String venueId, OnResultReadyListener listener )
    {
        // A weak reference lets the loaders reach the app context without keeping it alive.
        WeakReference contextRef = new WeakReference<>( QuadaRix.getAppContext() );
        graphLoader = new ServiceDataLoader( contextRef, QuadaRix.getAPIKey(), null, "graph", venueId, GraphCollection.class, null );
        routeElementLoader = new ServiceDataLoader( contextRef, QuadaRix.getAPIKey(), null, "routeelements", venueId, RouteElementCollection.class, null );
        solutionLoader = new SolutionLoader( venueId, error -> loadRouting( listener ) );
    }

    private void loadRouting( OnResultReadyListener listener )
    {
        // Route elements are requested inside the graph callback, so the two loads run one after
        // the other and the listener hears only after both have answered.
        graphLoader.loadWithCallback( ( graph, graphError ) ->
                routeElementLoader.loadWithCallback( ( elements, elementError ) -> {
                    // When both fail, the graph error wins; null means both succeeded.
                    MIError error = graphError != null ? graphError : elementError;
                    if( listener != null ) {
                        listener.onResultReady( error );
                    }
                } ) );
    }

    SolutionLoader getSolutionLoader()
    {
        return solutionLoader;
    }

    GraphCollection getGraphData()
    {
        return (GraphCollection) graphLoader.getMemoryData();
    }

    RouteElementCollection getRouteElementData()
    {
        return (RouteElementCollection) routeElementLoader.getMemoryData();
    }

    /**
     * Stops the loads; their results are dropped.
     */
    void destroy()
    {
        solutionLoader.cancelAll();
        graphLoader.stop();
        routeElementLoader.stop();
    }
}

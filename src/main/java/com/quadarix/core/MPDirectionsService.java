package com.quadarix.core;

/**
 * Holds the routing data that directions are found on: the route network graphs and the route
 * elements of the synced venues. QuadaRix sets both whenever venues are synced or removed, and
 * clears them on terminate.
 */
public final class MPDirectionsService {

    private static GraphCollection graphData;
    private static RouteElementCollection routeElementData;

    private MPDirectionsService() {
    }

    static synchronized void setGraphData(GraphCollection graphs) {
        graphData = graphs;
    }

    static synchronized void setRouteElementData(RouteElementCollection elements) {
        routeElementData = elements;
    }
}

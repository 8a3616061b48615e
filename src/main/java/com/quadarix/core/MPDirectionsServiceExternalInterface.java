/*
 * One method whose answer goes to the given listener rather than being returned.
 */
package com.quadarix.core;

/**
 * Finds a route between two points with a directions service outside the SDK, as the map's own
 * provider offers one.
 */
public interface MPDirectionsServiceExternalInterface
{
    void query( MPPoint origin, MPPoint destination, MPDirectionsConfig config, OnRouteResultListener listener );
}

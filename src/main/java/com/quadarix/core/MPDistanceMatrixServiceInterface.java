package com.quadarix.core;

import java.util.List;

/**
 * Gives the distances and travel times between origins and destinations.
 */
public interface MPDistanceMatrixServiceInterface
{
    /**
     * @param origins      the points to start from
     * @param destinations the points to go to
     * @param avoid        the keys of route element categories to avoid
     * @param exclude      the keys of route element categories to leave out
     * @param forward      false to measure from the destinations to the origins
     */
    void getMatrix( List<MPPoint> origins, List<MPPoint> destinations, List<String> avoid, List<String> exclude, boolean forward,
                    OnDistanceMatrixResultListener listener );
}

package com.quadarix.core;

import java.util.List;

/**
 * Finds the distance and duration from each origin to each destination.
 */
public interface MPDistanceMatrixServiceInterface
{
    /**
     * @param avoid   route element categories to avoid where another way exists
     * @param exclude route element categories never to use
     * @param forward false to measure from the destinations to the origins
     */
    void getMatrix( List<MPPoint> origins, List<MPPoint> destinations, List<String> avoid, List<String> exclude,
                    boolean forward, OnDistanceMatrixResultListener listener );
}

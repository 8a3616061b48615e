/*
 * Three callbacks tied to one MPPositionProvider: onPositionUpdate delivers a stream of
 * MPPositionResultInterface values, and two more calls mark the provider starting and failing,
 * each naming the provider.
 */
package com.quadarix.core;



/**
 * Told of each new position from the position provider, and when it starts or fails.
 */
public interface OnPositionUpdateListener
{
    void onPositionUpdate( MPPositionResultInterface position );

    /**
     * Told when the provider starts giving positions.
     */
    void onPositioningStarted( MPPositionProvider positionProvider );

    /**
     * Told when the provider cannot give positions.
     */
    void onPositionFailed( MPPositionProvider positionProvider );
}

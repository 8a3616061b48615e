package com.quadarix.core;



/**
 * Told of each new position from the position provider.
 */
public interface OnPositionUpdateListener
{
    void onPositionUpdate( MPPositionResultInterface position );
}

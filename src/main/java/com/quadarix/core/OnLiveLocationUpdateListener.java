/*
 * A single callback, handed the MPLocation that was updated.
 */
package com.quadarix.core;



/**
 * Told when a location receives a live update.
 */
public interface OnLiveLocationUpdateListener
{
    void onLocationReceivedLiveUpdate( MPLocation location );
}

/*
 * The contract a position source keeps: listeners register and unregister for updates, and the
 * latest result can be read at any time.
 */
package com.quadarix.core;

/**
 * A source of the device's position, which an app hands to the SDK for the blue dot.
 */
public interface MPPositionProvider
{
    void addOnPositionUpdateListener( OnPositionUpdateListener listener );

    void removeOnPositionUpdateListener( OnPositionUpdateListener listener );

    /**
     * @return the last position given, or null before the first
     */
    MPPositionResultInterface getLatestPosition();
}

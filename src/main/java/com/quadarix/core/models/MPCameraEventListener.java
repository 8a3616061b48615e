/*
 * Single-method callback, so a lambda can serve as the listener.
 */
package com.quadarix.core.models;

/**
 * Told of the camera's events.
 */
public interface MPCameraEventListener
{
    void onCameraEvent( MPCameraEvent event );
}

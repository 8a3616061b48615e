/*
 * MPIMapProvider uses this type for both its click and its close listeners.
 */
package com.quadarix.core.models;

/**
 * Told when a marker's info window is clicked or closed.
 */
public interface MPOnInfoWindowClickListener
{
    void onInfoWindowClick( MPIMarker marker );
}

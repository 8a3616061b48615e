/*
 * Single-method callback whose boolean result decides whether the click is consumed.
 */
package com.quadarix.core.models;

/**
 * Told when a marker is clicked; returning true consumes the click.
 */
public interface MPOnMarkerClickListener
{
    boolean onMarkerClick( MPIMarker marker );
}

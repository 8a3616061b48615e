/*
 * Receives the venue's id together with its new status.
 */
package com.quadarix.core;



/**
 * Told when a venue's data changes status.
 */
public interface MPVenueStatusListener
{
    void OnVenueStatusChanged( String venueId, MPVenueStatus status );
}

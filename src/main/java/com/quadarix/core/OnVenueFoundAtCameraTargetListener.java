/*
 * A single callback, given the MPVenue now at the camera's target.
 */
package com.quadarix.core;



/**
 * Told when the venue at the camera's target changes; null when there is none.
 */
public interface OnVenueFoundAtCameraTargetListener
{
    void onVenueFoundAtCameraTargetListener( MPVenue venue );
}

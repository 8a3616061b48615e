/*
 * A single callback that receives the MPGeoCodeResult as its only argument.
 */
package com.quadarix.core;

import com.quadarix.core.models.MPGeoCodeResult;

/**
 * Receives the result of a reverse geocoding.
 */
public interface OnGeoCodeResultReadyListener
{
    void onGeoCodeResultReady( MPGeoCodeResult result );
}

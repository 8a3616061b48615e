package com.quadarix.core;

import android.graphics.Bitmap;

/**
 * Gives the icon that marks a stop of a route on the map.
 *
 * @see MPDirectionsRenderer#setRoute(MPRoute, java.util.Map)
 */
public interface MPRouteStopIconProvider
{
    /**
     * @return the stop's icon; a null icon leaves the stop out
     */
    Bitmap getImage();
}

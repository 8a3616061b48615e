/*
 * Travel modes whose declaration order is also their vehicle number.
 */
package com.quadarix.core;

/**
 * How a route is travelled.
 */
public enum MPTravelMode
{
    WALKING, BICYCLING, DRIVING, TRANSIT;

    /**
     * @return the mode as a vehicle number: 0 walking, 1 bicycling, 2 driving, 3 transit
     */
    public static int toVehicle( MPTravelMode mode )
    {
        // Reordering the constants changes the numbers. A null mode throws a NullPointerException.
        return mode.ordinal();
    }
}

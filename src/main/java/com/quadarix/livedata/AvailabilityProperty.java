/*
 * Immutable flag; the package-private constructor means only this package creates values.
 */
package com.quadarix.livedata;

/**
 * Whether a location, e.g. a meeting room, is free to use.
 */
public class AvailabilityProperty
{
    private final boolean available;

    AvailabilityProperty( boolean available )
    {
        this.available = available;
    }

    public boolean isAvailable()
    {
        return available;
    }
}

/*
 * Immutable count; the package-private constructor limits creation to this package.
 */
package com.quadarix.livedata;

/**
 * A count that a sensor reports for a location.
 */
public class CountProperty
{
    private final int count;

    CountProperty( int count )
    {
        this.count = count;
    }

    public int getCount()
    {
        return count;
    }
}

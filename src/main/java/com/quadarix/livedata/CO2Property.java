/*
 * Immutable reading whose constructor is package-private, so values come only from this package.
 */
package com.quadarix.livedata;

/**
 * The CO2 level in a location.
 */
public class CO2Property
{
    private final double ppm;

    CO2Property( double ppm )
    {
        this.ppm = ppm;
    }

    /**
     * @return parts per million
     */
    public double getPPM()
    {
        return ppm;
    }
}

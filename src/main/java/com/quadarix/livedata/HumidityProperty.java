/*
 * Stores a humidity value and formats it for display.
 */
package com.quadarix.livedata;

import java.util.Locale;

/**
 * The relative humidity in a location, in percent.
 */
public class HumidityProperty
{
    private final double relativeHumidity;

    HumidityProperty( double relativeHumidity )
    {
        this.relativeHumidity = relativeHumidity;
    }

    /**
     * @return the humidity rounded to a whole percent, e.g. "45%"
     */
    public String getRelativeHumidityString()
    {
        // HALF_UP rounding turns 44.5 into "45%"; the default locale decides the digits, and %%
        // prints a literal percent sign.
        return String.format( Locale.getDefault(), "%.0f%%", relativeHumidity );
    }
}

/*
 * Holds a temperature and its unit, and formats them for display.
 */
package com.quadarix.livedata;

import java.util.Locale;

/**
 * The temperature in a location, in degrees of its unit ("celsius", the default, or
 * "fahrenheit").
 */
public class TemperatureProperty
{
    private final double degrees;
    private final String unit;

    TemperatureProperty( double degrees, String unit )
    {
        this.degrees = degrees;
        this.unit = unit;
    }

    /**
     * @return the temperature with one decimal in the device's locale and its unit, e.g. "21.5°C"
     */
    public String getLocalizedString()
    {
        // Only "fahrenheit", in any letter case, gives °F; a null unit or any other unit gives °C.
        String symbol = "fahrenheit".equalsIgnoreCase( unit ) ? "°F" : "°C";
        // The default locale sets the decimal mark, so 21.47 shows as "21.5°C" in English and
        // "21,5°C" in German.
        return String.format( Locale.getDefault(), "%.1f%s", degrees, symbol );
    }
}

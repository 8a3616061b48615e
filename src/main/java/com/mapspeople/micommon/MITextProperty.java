/*
 * Holds one keyed text value of a location or group in one language, read directly through its
 * package-visible fields.
 */
package com.mapspeople.micommon;

/**
 * A text of a location or a group in one language, under a key such as "name".
 */
public final class MITextProperty
{
    final String language;
    final String key;
    final String value;

    public MITextProperty( String language, String key, String value )
    {
        this.language = language;
        this.key = key;
        this.value = value;
    }
}

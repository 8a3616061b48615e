/*
 * Turns header-format date text into a Date in GMT, or null when the text does not fit the
 * pattern.
 */
package com.quadarix.core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads dates as HTTP headers write them ("Tue, 15 Nov 1994 08:12:31 GMT").
 */
final class HttpDates
{
    private HttpDates()
    {
    }

    private static SimpleDateFormat format()
    {
        // A new format is made on each call, because SimpleDateFormat keeps state while parsing
        // and is not safe to share between threads. Locale.US keeps day and month names English
        // whatever the device's locale.
        SimpleDateFormat format = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US );
        format.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
        return format;
    }

    /**
     * @return the date, or null when the text is null or not an HTTP date
     */
    static Date parse( String text )
    {
        if( text == null ) {
            return null;
        }
        try {
            return format().parse( text );
        } catch( ParseException e ) {
            return null;
        }
    }
}

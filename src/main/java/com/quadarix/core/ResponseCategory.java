/*
 * Maps an HTTP status code to its ResponseStatus by hundred range, and fromStatusCode and
 * isSuccess both go through fromCode.
 */
package com.quadarix.core;

/**
 * Sorts HTTP status codes into their classes.
 */
final class ResponseCategory
{
    private ResponseCategory()
    {
    }

    static ResponseStatus fromCode( int code )
    {
        // Each range is half-open: 200 and 299 are SUCCESS, 404 is CLIENT_ERROR, and 199, 600 or a
        // negative code fall through to UNKNOWN.
        if( code >= 200 && code < 300 ) {
            return ResponseStatus.SUCCESS;
        } else if( code >= 300 && code < 400 ) {
            return ResponseStatus.REDIRECTION;
        } else if( code >= 400 && code < 500 ) {
            return ResponseStatus.CLIENT_ERROR;
        } else if( code >= 500 && code < 600 ) {
            return ResponseStatus.SERVER_ERROR;
        }
        return ResponseStatus.UNKNOWN;
    }

    static ResponseStatus fromStatusCode( int code )
    {
        return fromCode( code );
    }

    static boolean isSuccess( int code )
    {
        return fromCode( code ) == ResponseStatus.SUCCESS;
    }
}

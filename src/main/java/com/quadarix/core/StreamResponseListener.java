package com.quadarix.core;

import java.io.InputStream;

/**
 * Gets the body of a response as a stream, which must be read before this returns.
 */
interface StreamResponseListener
{
    /**
     * @param stream       the body, or null when the request failed
     * @param responseCode the HTTP status code
     * @param lastModified the Last-Modified header, or null
     */
    void onResponse( HttpRequest request, InputStream stream, int responseCode, String lastModified );
}

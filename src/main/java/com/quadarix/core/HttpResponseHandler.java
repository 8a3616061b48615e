package com.quadarix.core;

/**
 * Gets the body of a response as text.
 */
interface HttpResponseHandler
{
    /**
     * @param data         the body, or null when the request failed
     * @param responseCode the HTTP status code
     * @param lastModified the Last-Modified header, or null
     */
    void onResponse( HttpRequest request, String data, int responseCode, String lastModified );
}

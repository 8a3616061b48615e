/*
 * Describes a request to the service and turns it into an OkHttp Request. The builder gathers
 * headers, including an If-None-Match made from a cached body's MD5, and the file the body should
 * go to. toOkHttpRequest moves the url onto the gateway's host when it points at the default one.
 */
package com.quadarix.core;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Request;

/**
 * One request to the service: its url, method and headers, and the file its body is saved to.
 */
final class HttpRequest
{
    enum Method { GET, POST, DELETE }

    private final String url;
    private final Method method;
    private final Map<String, String> headers;
    private final File destinationFile;

    private HttpRequest( HttpRequestBuilder builder )
    {
        url = builder.url;
        // Every request is a GET: the builder offers no way to pick a method, and toOkHttpRequest
        // builds with get().
        method = Method.GET;
        headers = builder.headers;
        destinationFile = builder.destinationFile;
    }

    String getUrl()
    {
        return url;
    }

    Method getMethod()
    {
        return method;
    }

    File getDestinationFile()
    {
        return destinationFile;
    }

    /**
     * @return the scheme and host of the url, for example "https://api.service.example"
     */
    String getBaseUrl()
    {
        int hostStart = url.indexOf( "://" );
        // The search for the path's slash starts after "://", so the scheme's own slashes are
        // skipped. A url with no "://", or a host with nothing after it, comes back whole.
        int pathStart = hostStart < 0 ? -1 : url.indexOf( '/', hostStart + 3 );
        return pathStart < 0 ? url : url.substring( 0, pathStart );
    }

    /**
     * A url on the default data host goes to the gateway's host instead, when the gateway
     * names one.
     */
    Request toOkHttpRequest( Gateway gateway )
    {
        String target = url;
        // The match is exact text. A url whose scheme and host equal DEFAULT_URL keeps its path
        // and query, and the gateway's url is put in front of them.
        if( gateway != null && gateway.getUrl() != null && getBaseUrl().equals( Gateway.DEFAULT_URL ) ) {
            target = gateway.getUrl() + url.substring( Gateway.DEFAULT_URL.length() );
        }
        Request.Builder builder = new Request.Builder().url( target );
        for( Map.Entry<String, String> header : headers.entrySet() ) {
            builder.header( header.getKey(), header.getValue() );
        }
        return builder.get().build();
    }

    static final class HttpRequestBuilder
    {
        private final String url;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private File destinationFile;

        HttpRequestBuilder( String url )
        {
            this.url = url;
        }

        HttpRequestBuilder addHeader( String name, String value )
        {
            // A null name or value drops the header, and a repeated name replaces the earlier
            // value, so the map holds one value per name in the order first added.
            if( name != null && value != null ) {
                headers.put( name, value );
            }
            return this;
        }

        /**
         * Makes the request conditional on a copy of the body held already: it carries the MD5
         * of that body (hex, quoted) as If-None-Match, and the service answers 304 when its body
         * has the same hash.
         *
         * @param cachedBody the body as it was cached
         */
        HttpRequestBuilder setEtag( String cachedBody )
        {
            // cachedBody must not be null, since md5 calls getBytes on it.
            return addHeader( "If-None-Match", "\"" + md5( cachedBody ) + "\"" );
        }

        /**
         * The body of a successful response is saved to this file.
         */
        HttpRequestBuilder setDestinationFile( File file )
        {
            destinationFile = file;
            return this;
        }

        /**
         * Names the request; the url names it already, so this changes nothing.
         */
        HttpRequestBuilder setKey( String key )
        {
            return this;
        }

        HttpRequest build()
        {
            return new HttpRequest( this );
        }
    }

    static String md5( String text )
    {
        try {
            byte[] digest = MessageDigest.getInstance( "MD5" ).digest( text.getBytes( StandardCharsets.UTF_8 ) );
            // The signum 1 makes BigInteger read the digest as positive, and %032x pads with
            // leading zeros, so the result is always 32 lowercase hex digits.
            return String.format( "%032x", new BigInteger( 1, digest ) );
        } catch( NoSuchAlgorithmException e ) {
            // MD5 is a digest that every Java platform must provide, so this branch is not
            // expected to run.
            throw new IllegalStateException( e );
        }
    }
}

/*
 * Static HTTP layer built on one shared, lazily created OkHttpClient. fetch checks the URL and the
 * method; GET and DELETE go through scheduleRequest and POST through dispatchRequest, and both
 * hand work to TaskRunner. A stream listener is served by enqueueRequest, which maps failures to
 * status codes, unwraps gzip bodies and keeps only parseable Last-Modified values. A string
 * handler is served by fetchString, which wraps enqueueRequest, may save the body to a destination
 * file, reads the text back and passes sanitized JSON to the handler. openStream and fetchBytes
 * instead block the calling thread, and shared writes and reads are serialized on lock.
 */
package com.quadarix.core;

import android.webkit.URLUtil;

import com.google.json.JsonSanitizer;
import com.quadarix.core.errors.MIError;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * An HTTP client class used to request data from the API.
 */
abstract class UrlClient
{
    static final String TAG = UrlClient.class.getSimpleName();
    private static OkHttpClient httpClient;
    /**
     * Read only when getHttpClient builds a client; a null value selects 60 second timeouts.
     */
    private static MPNetworkOptions networkOptions;
    static MPNetworkOptions getNetworkOptions( )
    {
        return networkOptions;
    }

    static void setNetworkOptions( MPNetworkOptions options )
    {
        // Calls already running keep the old client; only calls made after this pick up the new
        // options.
        networkOptions = options;
        // Forces the http client to be rebuilt with the new options.
        httpClient = null;
    }

    /**
     * Passed to toOkHttpRequest for every request; resolveGateway sets it from the API response.
     */
    private static Gateway gateway;
    static Gateway getGateway( )
    {
        return gateway;
    }

    static void setGateway(Gateway gateway ) {
        MPDebugLog.LogD(TAG, "Setting new MPGateway for UrlClient");
        UrlClient.gateway = gateway;
    }

    /**
     * Shared by writeToFile and readAsString, so across all threads only one file save or string
     * read runs at a time.
     */
    private static final Object lock = new Object();

    /**
     * Fetches a file as an HTTP response. Handles GET, DELETE and POST requests; requests with any other method are ignored.
     *
     * @param request        HttpRequest
     * @param streamListener will be called with the response stream, the response code and timestamp
     */
    static void fetch( final HttpRequest request, final StreamResponseListener streamListener )
    {
        // An invalid URL or a method other than GET, DELETE or POST returns without calling the
        // listener.
        if( URLUtil.isValidUrl( request.getUrl() ) )
        {
            if( request.getMethod() == HttpRequest.Method.GET || request.getMethod() == HttpRequest.Method.DELETE )
            {
                scheduleRequest( request, streamListener );
            }
            else if( request.getMethod() == HttpRequest.Method.POST )
            {
                dispatchRequest( request, streamListener );
            }
        }
    }

    private static void enqueueRequest( final HttpRequest request, final StreamResponseListener streamListener )
    {
        try
        {
            // An exception thrown while building or enqueueing the call is caught below and
            // reported as code 503.
            Request okHttpRequest = request.toOkHttpRequest(gateway);
            getHttpClient().newCall( okHttpRequest ).enqueue( new Callback()
            {
                @Override
                public void onFailure( Call call, IOException e )
                {
                    String reason;
                    int responseCode;

                    // Compares the exact class, so a subclass of UnknownHostException falls
                    // through to the message checks.
                    if(e.getClass() == UnknownHostException.class ){
                        responseCode = 404;
                        reason = "UnknownHostException for " + request.getUrl();
                    }else if( "timeout".equals(e.getMessage())){
                        responseCode = 408;
                        reason = "Connection timed out : " + request.getUrl();
                    }else{
                        responseCode = 400;
                        reason = "Unknown error: " + e.getMessage();
                    }

                    MPDebugLog.LogE(TAG, reason );

                    if( streamListener != null )
                    {
                        streamListener.onResponse( request, null, responseCode, null );
                    }
                }

                @Override
                public void onResponse( Call call, Response response ) throws IOException
                {
                    int c = response.code();

                    InputStream inputStream = null;
                    String lastModified = null;

                    // For non-success codes the listener gets a null stream and null lastModified,
                    // but the real status code.
                    if( ResponseCategory.fromCode( c ) == ResponseStatus.SUCCESS )
                    {
                        String contentEncoding = response.header( "Content-Encoding" );

                        ResponseBody body = response.body();
                        if (body != null) {
                            inputStream = new BufferedInputStream(body.source().inputStream());
                        }

                        if (contentEncoding != null && contentEncoding.toLowerCase(Locale.ROOT).contains("gzip")) {
                            inputStream = new GZIPInputStream(inputStream);
                        }

                        String lastModStr = response.header( "Last-Modified" );
                        // The header is forwarded only if HttpDates can parse it, so later code
                        // can set it as a file timestamp.
                        if (HttpDates.parse(lastModStr) != null)
                            lastModified = lastModStr;

                        MPDebugLog.LogI(TAG, "Response from: " + request.getUrl() + " ResponseCode : " + c );
                    }

                    if( streamListener != null )
                    {
                        // The listener must read the stream before it returns, because the body is
                        // closed right after.
                        streamListener.onResponse( request, inputStream, c, lastModified );
                    }

                    if( response.body() != null ) {
                        response.body().close();
                    }
                }
            } );

        }
        catch( Exception e )
        {
            MPDebugLog.LogE(TAG, e.getMessage() );

            if( streamListener != null )
            {
                streamListener.onResponse( request, null, 503, null );
            }
        }
    }

    /**
     * Fetches a file as an HTTP response. Handles GET, DELETE and POST requests; requests with any other method are ignored.
     *
     * @param request   HttpRequest
     * @param listener1 will be called with the response data and response code
     */
    static void fetch( final HttpRequest request, final HttpResponseHandler listener1 )
    {
        if( URLUtil.isValidUrl( request.getUrl() ) )
        {
            if( request.getMethod() == HttpRequest.Method.GET || request.getMethod() == HttpRequest.Method.DELETE )
            {
                scheduleRequest( request, listener1 );
            }
            else if( request.getMethod() == HttpRequest.Method.POST )
            {
                dispatchRequest( request, listener1 );
            }
        }
    }

    private static void fetchString( final HttpRequest request, final HttpResponseHandler listener )
    {
        enqueueRequest( request, (StreamResponseListener) (response, stream, responseCode, lastModified) ->
        {
            // Records whether the body went to the destination file, which decides where the text
            // is read from.
            boolean wroteToDisk = false;

            // If file was successfully downloaded
            if( ResponseCategory.fromCode( responseCode ) == ResponseStatus.SUCCESS )
            {
                String strData = null;
                // check if data should be written to file to disk
                boolean success = isRequestAllowed(request);
                if( request.getDestinationFile() != null && stream != null && success ){
                    // write to disk
                    responseCode = writeToFile(stream, request.getDestinationFile(), lastModified);
                    wroteToDisk = true;
                }

                // Read data from file
                if( !wroteToDisk ) {
                    strData = readAsString(stream);
                } else {
                    try {
                        // Reading back from the file gives the handler the same content that was
                        // stored.
                        strData = readAsString( new FileInputStream( request.getDestinationFile() ) );
                    } catch( FileNotFoundException inner ) {
                        inner.printStackTrace();
                    }
                }

                // Example: a 200 response with a stream whose read fails gives a null string,
                // which is reported as 400.
                if( strData == null && stream != null && ResponseCategory.fromCode( responseCode ) == ResponseStatus.SUCCESS )
                {
                    responseCode = 400;
                }

                if( listener != null )
                {
                    String fstr = strData;
                    int fResponseCode = responseCode;
                    String sanitizedData = fstr != null ? JsonSanitizer.sanitize( fstr ) : null;
                    // Delivered through TaskRunner rather than on OkHttp's callback thread.
                    TaskRunner.execute( () -> listener.onResponse( request, sanitizedData, fResponseCode, lastModified ) );
                }
            }
            else
            {
                if( listener != null )
                {
                    int fResponseCode = responseCode;
                    TaskRunner.execute( () -> listener.onResponse( request, null, fResponseCode, lastModified ) );
                }
            }

            MPDebugLog.LogI( TAG, "Response from: " + request.getUrl() + " ResponseCode : " + responseCode + " WrittenToDisk: " + wroteToDisk );
        } );
    }


    /**
     * Blocks the caller; only an exact 200 returns a stream, and any other code or an IOException
     * gives null. The caller owns the returned stream.
     */
    static InputStream openStream( HttpRequest request )
    {
        try
        {
            Request okHttpRequest = request.toOkHttpRequest(gateway);
            Response response = getHttpClient().newCall( okHttpRequest ).execute();
            if( response.code() == 200 )
            {
                String contentEncoding = response.header( "Content-Encoding" );
                InputStream inputStream = null;

                ResponseBody body = response.body();
                if (body != null) {
                    inputStream = new BufferedInputStream(body.source().inputStream());
                }

                if (contentEncoding != null && contentEncoding.toLowerCase(Locale.ROOT).contains("gzip")) {
                    inputStream = new GZIPInputStream(inputStream);
                }

                return inputStream;
            }
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Missing parent folders are created before StorageUtils saves the stream.
     */
    private static int writeToFile( InputStream inputStream, File destination, String lastModified ) {
        if( destination.getParentFile() != null && !destination.getParentFile().exists() ) {
            destination.getParentFile().mkdirs();
        }

        File writtenFile;
        synchronized ( lock ) {
            writtenFile = StorageUtils.saveStream(destination, inputStream);
            // The Last-Modified value, if any, becomes the file's timestamp after a successful
            // save.
            if (writtenFile != null && lastModified != null) {
                StorageUtils.setLastModified(writtenFile, lastModified);
            }
        }

        return writtenFile != null ? 200 : 404;
    }


    /**
     * Line breaks are dropped as lines are joined, so "a\nb" becomes "ab". The stream is closed
     * only when reading succeeds.
     */
    private static String readAsString( InputStream stream ) {
        synchronized ( lock )
        {
            if( stream == null )
                return null;
            try
            {
                StringBuilder sb = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                String lineIn;
                while ((lineIn = reader.readLine()) != null)
                {
                    sb.append(lineIn);
                }

                stream.close();
                return sb.toString();
            }
            catch( IOException e )
            {
                MPDebugLog.LogE(TAG, "Failed to read response: " + e.getMessage() );
                return null;
            }
        }
    }

    /**
     * Reads the whole body of openStream into memory, bufferSize bytes at a time; a null stream or
     * a read error gives null.
     */
    static byte[] fetchBytes( HttpRequest request, final int bufferSize )
    {
        InputStream bitmapStream = openStream( request );
        if( bitmapStream == null )
            return null;

        try
        {
            // Read the whole response into memory
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int nRead;
            BufferedInputStream ins = new BufferedInputStream( bitmapStream, bufferSize );
            // bufferSize must be positive, since BufferedInputStream rejects a size of zero or
            // less.
            byte[] buffer = new byte[bufferSize];

            while( (nRead = ins.read( buffer )) != -1 )
            {
                output.write( buffer, 0, nRead );
            }

            output.flush();
            output.close();
            ins.close();

            return output.toByteArray();

        }
        catch( IOException e )
        {
            e.printStackTrace();
        }

        return null;
    }

    private static void dispatchRequest( final HttpRequest request, final HttpResponseHandler listener )
    {
        TaskRunner.execute( () -> fetchString(request, listener) );
    }

    private static void dispatchRequest( final HttpRequest request, final StreamResponseListener listener )
    {
        TaskRunner.execute( () -> enqueueRequest( request, listener) );
    }

    private static void scheduleRequest( final HttpRequest request, final HttpResponseHandler listener )
    {
        TaskRunner.execute( () -> fetchString(request, listener) );
    }

    private static void scheduleRequest( final HttpRequest request, final StreamResponseListener listener )
    {
        TaskRunner.execute( () -> enqueueRequest(request, listener) );
    }

    /**
     * This method should be used to close all http requests gracefully and prevent memory leaks
     */
    static  void shutdownClient(){
        if(httpClient != null){
            // Cancels queued and running calls and drops pooled connections before the client is
            // discarded.
            httpClient.dispatcher().cancelAll();
            httpClient.connectionPool().evictAll();
        }
        httpClient = null;
    }

    /**
     * Created on first use and reused until setNetworkOptions or shutdownClient clears it. Option
     * timeouts are in milliseconds.
     */
    static OkHttpClient getHttpClient()
    {
        if( httpClient == null )
        {
            OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();

            if( networkOptions != null )
            {
                httpBuilder.connectTimeout( networkOptions.getConnectionTimeout(), TimeUnit.MILLISECONDS );
                httpBuilder.readTimeout( networkOptions.getReadTimeout(), TimeUnit.MILLISECONDS );
            } else {
                httpBuilder.connectTimeout(60, TimeUnit.SECONDS);
                httpBuilder.readTimeout(60, TimeUnit.SECONDS);
            }

            httpClient = httpBuilder.build();
            // Caps concurrent calls at 50 in total and 10 per host; more are queued by the
            // dispatcher.
            httpClient.dispatcher().setMaxRequests( 50 );
            httpClient.dispatcher().setMaxRequestsPerHost( 10 );
        }

        return httpClient;
    }

    private static OkHttpClient.Builder createSecureBuilder( ) {
        try {
            // Use the platform's default trust store
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new SecureRandom());
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager)trustManagers[0]);

            return builder;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * This method will attempt to resolve the gateway for a given solution id.
     *
     * @param solutionId   The solution id you would like to resolve the gateway for.
     * @param listener     The callback that should be called when the API call is finished.
     *
     */
    static void resolveGateway(String solutionId, OnResultReadyListener listener ) {
        HashMap<String, String> map = new HashMap<>(1);
        map.put("solutionId", solutionId );
        MPUriTemplate t = new MPUriTemplate();
        t.setTemplate( "https://api.service.example/{solutionId}/api" );
        String url = t.generate( map );
        UrlClient.fetch( new HttpRequest.HttpRequestBuilder(url).setKey(url).build(), (HttpResponseHandler) (request, s, code, lastModified) ->
        {
            // Any non-null body reports success with null, even when it does not parse into a
            // Gateway, in which case the gateway is left unchanged.
            if( s != null ) {
                Gateway gateway = MPJsonParser.parse( s, Gateway.class );
                if( gateway != null ) {
                    setGateway( gateway );
                } else {
                    MPDebugLog.LogW(TAG, "Error in gateway resolving");
                }
                listener.onResultReady(null);
            } else {
                // No body means the call failed, and the listener gets an MIError with code 8001.
                listener.onResultReady( new MIError( 8001 ) );
            }
        } );
    }

    /**
     * Decides whether fetchString may save a body to disk. For the fixed API base it returns false
     * when the URL contains "&appUserRoleIds="; every other base is allowed.
     */
    static boolean isRequestAllowed( HttpRequest dto ) {
        String url = dto.getBaseUrl();

        if( url.equals( "https://api.service.example" ) ) {
            String query = dto.getUrl();
            return !query.contains( "&appUserRoleIds=" );
        }

        return true;
    }
}

/*
 * Fetches one image URL synchronously with OkHttp and decodes the body into a Bitmap. The result
 * goes to the listener exactly once on every path: the image with a null error, or null with an
 * MIError. The context is held only weakly, so the download is refused once the context is gone.
 * The caller must run download off the main thread, because the call blocks.
 */
package com.quadarix.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quadarix.core.errors.MIError;
import com.quadarix.core.errors.MIErrorEnum;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads an image of the service and decodes it, on the calling thread.
 */
final class BitmapDownloader
{
    /**
     * One static client serves every downloader, so all downloads share OkHttp's connection pool
     * and threads.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();

    private final WeakReference<Context> contextRef;
    private final String url;
    private final String apiKey;

    /**
     * @param apiKey sent with the request, as the service's other requests send it
     */
    BitmapDownloader( WeakReference<Context> contextRef, String url, String apiKey )
    {
        this.contextRef = contextRef;
        this.url = url;
        this.apiKey = apiKey;
    }

    /**
     * Tells the listener the image, or null and why there is none.
     */
    void download( OnResultAndDataReadyListener<Bitmap> listener )
    {
        // The context itself is not used here; a collected context only ends the download early
        // with UNKNOWN_ERROR.
        if( contextRef.get() == null ) {
            listener.onResult( null, new MIError( MIErrorEnum.UNKNOWN_ERROR, "No context to download " + url ) );
            return;
        }
        Request.Builder request;
        try {
            // OkHttp's builder throws IllegalArgumentException on a malformed or non-HTTP URL,
            // which is reported as NETWORK_ERROR without any request being made.
            request = new Request.Builder().url( url );
        } catch( IllegalArgumentException e ) {
            listener.onResult( null, new MIError( MIErrorEnum.NETWORK_ERROR, "Not an image URL: " + url ) );
            return;
        }
        if( apiKey != null ) {
            request.header( "x-api-key", apiKey );
        }
        // try-with-resources closes the response on every path, which frees the connection for
        // reuse.
        try( Response response = httpClient.newCall( request.build() ).execute() ) {
            Bitmap bitmap = null;
            // A non-2xx status or a missing body leaves bitmap null; so does a body that
            // BitmapFactory cannot decode, and both report the same error.
            if( response.isSuccessful() && response.body() != null ) {
                try( InputStream stream = response.body().byteStream() ) {
                    bitmap = BitmapFactory.decodeStream( stream );
                }
            }
            listener.onResult( bitmap, bitmap != null ? null
                    : new MIError( MIErrorEnum.NETWORK_ERROR, "Could not fetch image with url: " + url ) );
        } catch( IOException e ) {
            // Network failures and timeouts reach this branch; the listener still gets exactly one
            // call.
            listener.onResult( null, new MIError( MIErrorEnum.NETWORK_ERROR, "Could not fetch image with url: " + url ) );
        }
    }
}

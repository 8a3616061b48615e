/*
 * Fetches the solution section for the key and treats any success status as valid. It then stores
 * the answer under a key-specific preference and tells the listener.
 */
package com.quadarix.core;

import android.content.Context;

import com.quadarix.core.errors.MIError;

/**
 * Asks the service whether an API key is valid: a key is valid when its solution,
 * {apiKey}/api/solution, is served. The answer is kept, for
 * {@link SettingsVersionStore#isApiKeyValid}.
 */
final class MPApiKeyValidator
{
    private MPApiKeyValidator()
    {
    }

    /**
     * The listener gets null for a valid key and error 100 with the status code for one the
     * service refuses.
     */
    static void checkAPIKeyValidity( String apiKey, OnResultReadyListener listener )
    {
        String url = CacheKeys.forSection( apiKey, "solution", null, null );
        UrlClient.fetch( new HttpRequest.HttpRequestBuilder( url ).build(), (HttpResponseHandler) ( request, data, code, lastModified ) -> {
            boolean valid = ResponseCategory.isSuccess( code );
            Context context = QuadaRix.getApplicationContext();
            // Without an application context the answer is not stored, but the listener is still
            // told.
            if( context != null ) {
                // Each key has its own entry, "APIKeyValidity_" followed by the key.
                SettingsVersionStore.getSettings( context ).edit().putBoolean( "APIKeyValidity_" + apiKey, valid ).apply();
            }
            listener.onResultReady( valid ? null : new MIError( 100, code ) );
        } );
    }
}

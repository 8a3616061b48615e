/*
 * Sends GET requests to the Live Data service through one shared OkHttpClient and turns the
 * answers into typed results. The url method builds each address from the base, the API key held
 * by LiveDataManager and a path. The enqueue method runs a request and reduces the response to
 * body text or an MIError, and each fetch method then parses that text with MPJsonParser.
 * Asynchronous results arrive on OkHttp's callback threads, while fetchActiveLiveDataSync blocks
 * the caller.
 */
package com.quadarix.livedata;

import com.google.gson.reflect.TypeToken;
import com.quadarix.core.MPDebugLog;
import com.quadarix.core.MPJsonParser;
import com.quadarix.core.errors.MIError;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Asks the Live Data service for the active Live Data and for the latest updates of topics:
 * <ul>
 * <li>GET https://api.service.example/{apiKey}/api/livedata/active gives an {@link ActiveLiveDataModel}</li>
 * <li>GET https://api.service.example/{apiKey}/api/livedata/updates?topic=…&amp;topic=…[&amp;since=…]
 * gives a JSON array of {@link LiveUpdate}s, changed after "since" when it is given</li>
 * </ul>
 */
class LiveDataRequest
{
    private static final String TAG = LiveDataRequest.class.getSimpleName();
    private static final String BASE_URL = "https://api.service.example";
    /**
     * The TypeToken keeps the generic element type, so the parser builds LiveUpdate objects rather
     * than untyped ones.
     */
    private static final Type UPDATES_TYPE = new TypeToken<List<LiveUpdate>>() {}.getType();
    /**
     * One client is shared by every instance and every request.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Told the updates that were fetched, or an error.
     */
    interface OnLiveUpdatesResultListener
    {
        void onResult( List<LiveUpdate> updates, MIError error );
    }

    void fetchTopicUpdates( String topic, String since, OnLiveUpdatesResultListener listener )
    {
        fetchTopicsUpdates( Collections.singletonList( topic ), since, listener );
    }

    void fetchTopicsUpdates( List<String> topics, String since, OnLiveUpdatesResultListener listener )
    {
        // E.g. topics [a, b] with since t give .../updates?topic=a&topic=b&since=t; an empty list
        // sends no topic, and a null since is left out.
        HttpUrl.Builder url = url( "updates" );
        for( String topic : topics ) {
            url.addQueryParameter( "topic", topic );
        }
        if( since != null ) {
            url.addQueryParameter( "since", since );
        }
        enqueue( url.build(), ( body, error ) -> {
            List<LiveUpdate> updates = null;
            if( error == null ) {
                try {
                    // A parse failure becomes an error that carries the exception message.
                    updates = MPJsonParser.parse( body, UPDATES_TYPE );
                } catch ( RuntimeException e ) {
                    error = new MIError( 6002, "Invalid live data: " + e.getMessage() );
                }
            }
            // A parser result of null also counts as an error.
            if( error == null && updates == null ) {
                error = new MIError( 6002, "No live data" );
            }
            // Updates are handed over only when there is no error.
            listener.onResult( error == null ? updates : null, error );
        } );
    }

    /**
     * The listener is only called when the service gave the active Live Data.
     */
    void fetchActiveLiveData( OnActiveLiveDataResultListener listener )
    {
        enqueue( url( "active" ).build(), ( body, error ) -> {
            // A failed request and an unparsable body both give a null model.
            ActiveLiveDataModel model = error == null ? parseActiveLiveData( body ) : null;
            if( model != null ) {
                listener.onActiveLiveDataResult( model );
            }
        } );
    }

    /**
     * Blocks until the service answers.
     *
     * @return the active Live Data, or null when the service gave none
     */
    ActiveLiveDataModel fetchActiveLiveDataSync() throws IOException
    {
        // The try-with-resources block closes the response even when reading or parsing throws;
        // network IOExceptions reach the caller.
        try( Response response = client.newCall( new Request.Builder().url( url( "active" ).build() ).build() ).execute() ) {
            ResponseBody body = response.body();
            return response.isSuccessful() && body != null ? parseActiveLiveData( body.string() ) : null;
        }
    }

    private static ActiveLiveDataModel parseActiveLiveData( String body )
    {
        try {
            // Runtime parse errors are logged and turned into null, so callers see a malformed
            // body the same way as no data.
            return MPJsonParser.parse( body, ActiveLiveDataModel.class );
        } catch ( RuntimeException e ) {
            MPDebugLog.LogE( TAG, "Invalid active live data: " + e.getMessage() );
            return null;
        }
    }

    private static HttpUrl.Builder url( String path )
    {
        // E.g. the active call goes to base/{apiKey}/api/livedata/active: addPathSegments splits
        // on the slash, and addPathSegment encodes the key as one segment.
        return HttpUrl.get( BASE_URL ).newBuilder()
                .addPathSegment( String.valueOf( LiveDataManager.getInstance().getApiKey() ) )
                .addPathSegments( "api/livedata" )
                .addPathSegment( path );
    }

    private interface BodyListener
    {
        void onBody( String body, MIError error );
    }

    private static void enqueue( HttpUrl url, BodyListener listener )
    {
        client.newCall( new Request.Builder().url( url ).build() ).enqueue( new Callback()
        {
            @Override
            public void onFailure( Call call, IOException e )
            {
                // A network failure carries the exception message and a statusCode of 0.
                listener.onBody( null, new MIError( 6002, e.getMessage() ) );
            }

            @Override
            public void onResponse( Call call, Response response ) throws IOException
            {
                // A null body is allowed here, since try-with-resources skips closing a null
                // resource.
                try( ResponseBody body = response.body() ) {
                    if( response.isSuccessful() && body != null ) {
                        listener.onBody( body.string(), null );
                    } else {
                        // The (int, int) constructor puts the HTTP code into statusCode; e.g. 404
                        // gives code 6002, statusCode 404 and no message.
                        listener.onBody( null, new MIError( 6002, response.code() ) );
                    }
                }
            }
        } );
    }
}

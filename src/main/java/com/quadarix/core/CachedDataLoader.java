/*
 * Serves one decoded object from three places: an in-memory map, a file under cacheDir, and a
 * network fetch whose destination is that same file. load first reads the file, then picks the
 * network when a connection is available and the file otherwise. requestFromNetwork turns each
 * response status into a parse, a fallback through loadFromCacheOrFetch, a delayed retry, or an
 * MIError. Results that are not retried reach the stored callback through deliver. Subclasses
 * supply string and stream decoding and set url and cacheName. stop sets a synchronized flag that
 * load, requestFromNetwork, the response handler, loadFromCacheOrFetch and deliver all check, so
 * work after stop is dropped.
 */
package com.quadarix.core;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.quadarix.core.errors.MIError;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;

//-----------------------------
// CLASS : CachedDataLoader
//-----------------------------

/** @exclude */
abstract class CachedDataLoader
{
    /**
     * Used as the log tag and as the prefix of the no-data error message built in the response
     * handler.
     */
    public static final String TAG = "k";

    protected String         cacheTag;
    /**
     * Length of the cached file measured just before the 10 ms pause in loadFromCache; comparing
     * it with the length after the pause tells a file that is still growing from one that will not
     * parse.
     */
    protected long cachedFileLength;

    /**
     * Decoded objects keyed as described at useCompositeKey; putMemoryData writes here,
     * getMemoryData reads, and clearMemory and resetState empty it.
     */
    protected HashMap        memCache              = new HashMap( 1 );
    protected String         cacheDir;
    protected String         cacheName;
    protected WeakReference  contextRef;
    /**
     * Chooses the memCache key: true gives cacheDir + "_" + cacheName, false gives cacheDir alone;
     * resetState sets it back to true.
     */
    protected boolean        useCompositeKey       = true;
    /**
     * Supplies the file name for cacheFilePath. The 304, client-error and server-error fallbacks
     * pass it to loadFromCacheOrFetch, which compares it with overridingUrl.
     */
    protected String         url;
    protected FetchResult    callback;
    /**
     * MIError code delivered when no data can be produced, whether offline with no file, after a
     * fallback finds nothing, or after too many parse failures.
     */
    protected int            errorOnNoData         = 11;
    /**
     * Written by stop and resetState and read only through the synchronized isStopped.
     */
    private boolean          stopped;
    protected int            timeoutSeconds        = 10;

    /**
     * One counter shared by both retry paths, server errors and parse failures; at 5 the next
     * failure stops retrying, and it returns to 0 after a delivery.
     */
    protected int retryCount                       = 0;


    //---------------------------------------------------------------------------------------------
    // CONSTRUCTOR
    //---------------------------------------------------------------------------------------------

    CachedDataLoader( WeakReference ctxRef, String dir, String fileName )
    {
        // The context is held weakly; load calls contextRef.get() for each network check.
        contextRef = ctxRef;
        cacheDir   = dir;
        cacheName  = fileName;
    }


    //---------------------------------------------------------------------------------------------
    // cacheName related
    //---------------------------------------------------------------------------------------------

    protected abstract void setCacheName(String fileName);


    //---------------------------------------------------------------------------------------------
    // decode data
    //---------------------------------------------------------------------------------------------

    protected abstract Object decodeString( String jsonString );


    //---------------------------------------------------------------------------------------------
    // load data
    //---------------------------------------------------------------------------------------------

    protected abstract Object decodeStream( InputStream stream );


    //---------------------------------------------------------------------------------------------
    // isImageFile
    //---------------------------------------------------------------------------------------------

    /**
     * Evaluate whether a given filename is an image file.
     * @param filename Filename to evaluate.
     * @return True if filename represent an image file (jpg, jpeg, png ...), otherwise false.
     */
    private boolean isImageFile( String filename )
    {
        // The suffix is the text after the last underscore. For example, "floor_PNG" gives "png"
        // and counts as an image. A name with no underscore is compared whole, and a name made
        // only of underscores splits into an empty array and returns false.
        String[] namesplit = filename.split( "_");
        if( namesplit.length > 0 )
        {
            // Locale.ROOT keeps lower-casing independent of the device language, so "PNG" matches
            // "png" on any locale.
            String fileSuffix  = namesplit[namesplit.length - 1].toLowerCase(Locale.ROOT);
            switch(fileSuffix)
            {
                case "jpg":
                case "png":
                case "jpeg":
                case "tiff":
                case "tif":
                case "gif":
                case "bmp":
                    return true;
                default:
                    return false;
            }
        }
        else
        {
            return false;
        }
    }


    //---------------------------------------------------------------------------------------------
    // cachedFileStream
    //---------------------------------------------------------------------------------------------

    protected InputStream openCachedStream( String cachedFile )
    {
        // Returns null instead of throwing when the file is absent; loadFromCache reads null as no
        // cache.
        if( StorageUtils.exists(cachedFile, null) )
        {
            return StorageUtils.openStream(cachedFile, null);
        }
        else
        {
            return null;
        }
    }


    //---------------------------------------------------------------------------------------------
    // cacheFilePath
    //---------------------------------------------------------------------------------------------

    protected String cacheFilePath()
    {
        // Image names go into an "images" subfolder. With cacheDir "/c", a name "logo_png" gives
        // "/c/images/logo_png" and "data" gives "/c/data". readCachedString, hasCachedFile,
        // loadFromCache and the network destination all call this, so they agree on one file.
        String filename = FileNames.fileName(this.url);
        if(isImageFile(filename))
        {
            return cacheDir + File.separator + "images" + File.separator + filename;
        }
        else
        {
            return cacheDir + File.separator + filename;
        }
    }


    //---------------------------------------------------------------------------------------------
    // readCachedString
    //---------------------------------------------------------------------------------------------

    protected String readCachedString()
    {
        // Returns the file's whole text, or null when no file exists; requestFromNetwork sends
        // this text as the ETag.
        if( hasCachedFile() )
        {
            return StorageUtils.readString( StorageUtils.getFile(cacheFilePath(), null) );
        }
        else
        {
            return null;
        }
    }


    //---------------------------------------------------------------------------------------------
    // hasCachedFile
    //---------------------------------------------------------------------------------------------

    protected boolean hasCachedFile()
    {
        String path = cacheFilePath();
        return StorageUtils.exists( path, null );
    }


    //---------------------------------------------------------------------------------------------
    // isStopped
    //---------------------------------------------------------------------------------------------

    protected synchronized boolean isStopped()
    {
        // Synchronized with stop, so a response handler on another thread sees the flag stop
        // wrote.
        return stopped;
    }


    //---------------------------------------------------------------------------------------------
    // loadFromCache
    //---------------------------------------------------------------------------------------------

    protected Object loadFromCache()
    {
        // Parses the cached file and stores a non-null result in memCache as a side effect before
        // returning it. A file that parses to null is deleted so it is not tried again.
        Object body         = null;
        String path         = cacheFilePath();
        InputStream stream  = openCachedStream( path );

        if( stream == null )
        {
            return null;
        }

        try
        {
            body = parseStream( stream );
            stream.close();
            if( body == null )
            {
                StorageUtils.deleteFile(path, null);
            }
            else
            {
                putMemoryData( body );
            }
        }
        catch (IOException | IllegalArgumentException | JsonIOException | JsonSyntaxException e)
        {
            // The file may still be being written: retry if it grows, otherwise drop it
            cachedFileLength = StorageUtils.getFile(path, null).length();
            // The 10 ms pause gives a writer time to append. If the length grew, the whole load is
            // retried recursively; otherwise the file is deleted and null returned. Example: 4,000
            // bytes before and 6,000 after retries, while 4,000 both times deletes the file.
            try
            {
                Thread.sleep( 10 );
            }
            catch( InterruptedException ex )
            {
                ex.printStackTrace();
                // An interrupted pause skips the length comparison and retries the load at once.
                return loadFromCache();
            }

            long newFileLength = StorageUtils.getFile(path, null).length();
            if( cachedFileLength < newFileLength )
            {
                return loadFromCache();
            }
            else
            {
                StorageUtils.deleteFile(path, null);
                return null;
            }
        }
        return body;
    }


    //---------------------------------------------------------------------------------------------
    // protected methods
    //---------------------------------------------------------------------------------------------

    protected void resetState()
    {
        // Returns the loader to its starting state: no callback, composite key, zero length, not
        // stopped, and empty memory data. stop depends on this clearing stopped before it sets the
        // flag again.
        callback          = null;
        cacheTag          = null;
        useCompositeKey   = true;
        cachedFileLength  = 0;
        stopped           = false;
        memCache.clear();
    }


    //---------------------------------------------------------------------------------------------
    // getCacheKey
    //---------------------------------------------------------------------------------------------

    String getCacheKey()
    {
        // Example: cacheDir "abc" and cacheName "data" give "abc_data". Changing cacheName changes
        // the key, so data stored under the old name is no longer found.
        return cacheDir + "_" + cacheName;
    }


    //---------------------------------------------------------------------------------------------
    // stop    ( all stops! )
    //---------------------------------------------------------------------------------------------

    protected synchronized void stop()
    {
        // resetState writes stopped = false, so the true must come after it; both writes happen
        // under the lock isStopped uses.
        resetState();
        stopped = true;
    }


    //---------------------------------------------------------------------------------------------
    // requestFromNetwork
    //---------------------------------------------------------------------------------------------

    protected void requestFromNetwork(String overridingUrl,
                                      boolean hasMemCache,
                                      boolean hasCache )
    {
        // Starts one asynchronous fetch for overridingUrl. hasMemCache and hasCache only decide
        // which failures fall back to cached data.
        if( isStopped() ) return;

        HttpRequest.HttpRequestBuilder builder = new HttpRequest.HttpRequestBuilder( overridingUrl );

        // A conditional request is built only when memory data exists: the cached file's text goes
        // in as the ETag, and a 304 reply leads to loadFromCacheOrFetch instead of a parse.
        if (getMemoryData() != null)
        {
            String eTag = readCachedString();
            if( eTag != null )
            {
                builder.setEtag(eTag);
            }
        }

        // The destination is the same path that loadFromCache and readCachedString read.
        builder.setDestinationFile(StorageUtils.getFile(cacheFilePath(), null));

        UrlClient.fetch( builder.build(), (HttpResponseHandler) ( request, body, statusCode, errorMessage ) ->
        {
            // Checked again because stop may have been called while the request was in flight.
            if( isStopped() ) return;

            try
            {
                Object data = null;
                MIError error = null;
                boolean enableDeliver = true;

                switch( ResponseCategory.fromStatusCode( statusCode ) )
                {
                    case SUCCESS:
                        // Within SUCCESS only 200 is parsed; any other code in that category
                        // becomes error 8000.
                        if ( statusCode == 200 )
                        {
                            if( body != null )
                            {
                                data = parseResponse( body );
                            }

                            if( data != null )
                            {
                                putMemoryData( data );
                            }

                            // A null or empty body leaves memCache unchanged, so an earlier entry
                            // may be delivered instead. Error 20 is raised only when memory is
                            // empty as well.
                            data = getMemoryData();
                            if( data == null )
                            {
                                error = new MIError( 20, TAG + " successfully loaded and parsed request, but no data is available" );
                            }
                        }
                        else
                        {
                            error = new MIError( 8000, statusCode );
                        }
                        break;
                    case REDIRECTION:
                        if( statusCode == 304 )
                        {
                            // 304 means the cached copy still holds, so the result comes from
                            // memory or the file, not from the body.
                            loadFromCacheOrFetch( url, hasMemCache, hasCache );
                            // Returns before the deliver call below, because loadFromCacheOrFetch
                            // delivers on its own.
                            return;
                        }
                        else
                        {
                            error = new MIError( 8000, statusCode );
                        }
                        break;
                    case CLIENT_ERROR:
                        // 403 never falls back to cache; other client errors fall back when memory
                        // or file data existed before the request.
                        if( statusCode == 403 )
                        {
                            error = new MIError( 100, statusCode );
                        }
                        else if( hasMemCache || hasCache )
                        {
                            loadFromCacheOrFetch( url, hasMemCache, hasCache );
                            return;
                        }
                        else
                        {
                            error = new MIError( 8002, statusCode );
                        }
                        break;
                    case SERVER_ERROR:
                        // For server errors the request is attempted to be re-submitted up to 5 times
                        if( retryCount < 5 )
                        {
                            // The 500 ms sleep runs on the handler's thread before the new
                            // request. retryCount rises after the call and delivery is suppressed,
                            // so only the last handler in the chain delivers. Example: after five
                            // failures retryCount is 5, and the sixth failing response falls back
                            // or reports 8001.
                            MPDebugLog.LogE( TAG, "Received error: " + statusCode + "\t\t retrying..." );
                            try
                            {
                                Thread.sleep(500);
                            }
                            catch(InterruptedException ex)
                            {
                                ex.printStackTrace();
                            }
                            requestFromNetwork( overridingUrl, hasMemCache,hasCache );
                            retryCount++;
                            enableDeliver = false;
                        }
                        else
                        {
                            // Only the file flag is checked here; memory data alone does not lead
                            // to the fallback.
                            if(hasCache)
                            {
                                MPDebugLog.LogE( TAG, "Received error: " + statusCode + "\t\t fallback to cached data." );
                                loadFromCacheOrFetch( url, hasMemCache,hasCache );
                                return;
                            }
                            else
                            {
                                MPDebugLog.LogE( TAG, "Received error: " + statusCode + "\t\t And no cached data found!" );
                                error = new MIError( 8001, statusCode );
                            }
                        }
                        break;

                    // Statuses outside the four handled categories become error 8000.
                    default:
                        error = new MIError( 8000, statusCode );
                        break;
                }
                if( enableDeliver )
                {
                    deliver( data, error );
                    // Reset only after a delivery, so the count covers the whole retry chain
                    // leading to one result.
                    retryCount = 0;
                }
            }
            catch( JsonIOException | JsonSyntaxException e )
            {
                // Reached when parseResponse, through decodeString, throws a Gson parsing
                // exception.
                e.printStackTrace();

                // The response could not be parsed: request it again without relying on cached data
                if( retryCount < 5 )
                {
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch(InterruptedException ex)
                    {
                        ex.printStackTrace();
                    }
                    retryCount++;
                    // With false, false, a client error on this retry reports 8002, and running
                    // out of server-error retries reports 8001 instead of falling back. Unlike the
                    // server path, retryCount rises before the call.
                    requestFromNetwork( overridingUrl, false, false );
                }
                else
                {
                    // After five parse retries the error carries errorOnNoData, not the status
                    // code.
                    deliver( null, new MIError( errorOnNoData ) );
                    retryCount = 0;
                }
            }
        } );
    }


    //---------------------------------------------------------------------------------------------
    // deliver
    //---------------------------------------------------------------------------------------------

    protected void deliver( Object data, MIError error )
    {
        // Drops the result when stopped or when no callback is set; in this class only load sets
        // callback.
        if( !isStopped() && callback != null )
        {
            callback.onResult( data, error );
        }
    }


    //---------------------------------------------------------------------------------------------
    // clearMemory
    //---------------------------------------------------------------------------------------------

    protected void clearMemory()
    {
        if( memCache != null )
        {
            memCache.clear();
        }
    }


    //---------------------------------------------------------------------------------------------
    // parseResponse
    //---------------------------------------------------------------------------------------------

    protected Object parseResponse( String response )
    {
        // TextUtils.isEmpty is true for both null and "", so neither reaches decodeString.
        if( TextUtils.isEmpty( response) )
        {
            return null;
        }
        else
        {
            return decodeString( response );
        }
    }


    //---------------------------------------------------------------------------------------------
    // parseStream
    //---------------------------------------------------------------------------------------------

    protected Object parseStream( InputStream stream ) throws IOException
    {
        if( stream == null )
        {
            return null;
        }
        else
        {
            // The stream is closed here after decoding, so callers cannot read from it afterwards.
            Object obj = decodeStream( stream );
            stream.close();
            return obj;
        }
    }


    //---------------------------------------------------------------------------------------------
    // load
    //---------------------------------------------------------------------------------------------

    protected void load( String overridingUrl, FetchResult callback )
    {
        if( isStopped() ) return;

        this.callback           = callback;
        // loadFromCache also stores a parsed file in memCache, so hasMemCache is true whenever
        // hasCachedFile is; it can also be true from an earlier load.
        Object cachedData       = loadFromCache();
        boolean hasCachedFile   = cachedData != null;
        boolean hasMemCache     = getMemoryData() != null;

        // Without a context reference the network is skipped, and only the cached file can answer.
        if( contextRef != null &&  NetworkState.isNetworkAvailable( (Context)contextRef.get() ) )
        {
            requestFromNetwork(overridingUrl, hasMemCache, hasCachedFile);
        }
        else
        {
            if( hasCachedFile )
            {
                loadFromCacheOrFetch( overridingUrl, hasMemCache, true );
            }
            else
            {
                MPDebugLog.LogE(TAG, "No offline data available and no connection" );
                deliver( null, new MIError( errorOnNoData ) );
            }
        }
    }


    //---------------------------------------------------------------------------------------------
    // getMemoryData
    //---------------------------------------------------------------------------------------------

    protected Object getMemoryData()
    {
        // Uses the same key rule as putMemoryData; changing one without the other would make
        // stored data unreachable.
        String key = useCompositeKey ? getCacheKey() : cacheDir;
        return memCache.get( key );
    }


    //---------------------------------------------------------------------------------------------
    // loadFromCacheOrFetch
    //---------------------------------------------------------------------------------------------

    protected void loadFromCacheOrFetch( String overridingUrl,
                                         boolean hasCachedData,
                                         boolean fetchedFromNetwork )
    {
        if( isStopped() ) return;

        // A ProgressiveKey in memory counts as no data and is replaced by the file's contents when
        // the file parses.
        Object cachedData =  getMemoryData();
        if( cachedData == null || cachedData instanceof ProgressiveKey )
        {
            cachedData = this.loadFromCache();
            if (cachedData != null)
            {
                putMemoryData(cachedData);
            }
        }
        // When the request targeted a url other than the loader's own and the loader's url
        // contains "appUserRoleIds", the loader's url is fetched instead of delivering.
        // overridingUrl must not be null at this point.
        if(!overridingUrl.equals(url) && url.contains("appUserRoleIds")){
            requestFromNetwork(url, hasCachedData,fetchedFromNetwork);
            return;
        }
        // Delivers whatever was found, adding errorOnNoData only when nothing was.
        deliver( cachedData, cachedData == null ? new MIError( errorOnNoData ) : null );
    }


    //---------------------------------------------------------------------------------------------
    // putMemoryData
    //---------------------------------------------------------------------------------------------

    protected void putMemoryData( Object obj )
    {
        String key = useCompositeKey ? getCacheKey(): cacheDir;
        memCache.put( key, obj );
    }


    //---------------------------------------------------------------------------------------------
    // class methods
    //---------------------------------------------------------------------------------------------

    protected abstract void loadWithCallback( FetchResult cb );

}

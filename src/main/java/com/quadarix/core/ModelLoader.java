package com.quadarix.core;

import android.net.Uri;

import com.quadarix.core.errors.MIError;
import com.quadarix.core.errors.MIErrorEnum;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ModelLoader class is responsible for loading 3D models. It can load models from local files or URLs, retrieve pending tasks,
 * manage the list of keys associated with downloading tasks, and reset the instance if needed.
 **/

final class ModelLoader
{
    private static final String TAG = ModelLoader.class.getSimpleName();
    /**
     * Created lazily by getInstance(). reset() sets it to null so that the next getInstance()
     * builds a fresh loader.
     */
    private static ModelLoader instance;

    /**
     * Maps cache key to ModelSource. Once a key is present, loadModel answers at once without
     * downloading.
     */
    private final Map loadedModels = new ConcurrentHashMap();
    private final Map pendingCallbacks = new ConcurrentHashMap(); // Pending tasks by key
    /**
     * A plain set that is only read or written under synchronized(downloadingKeys). Keys of
     * successful downloads are never removed, which lets reset() find their files to delete.
     */
    private final Set downloadingKeys = new HashSet();

    private final File modelDir;

    /**
     * Gets the singleton instance of the ModelLoader.
     * This method should be used to obtain the single instance of the ModelLoader class.
     *
     * @return The single instance of the ModelLoader.
     */
    public synchronized static ModelLoader getInstance( )
    {
        if( null == instance )
            instance = new ModelLoader();
        return instance;
    }

    /**
     * Resets the ModelLoader instance by clearing internal data structures and resources.
     */
    public synchronized static void reset( )
    {
        if( null != instance ) {
            if( null != instance.pendingCallbacks ) {
                instance.pendingCallbacks.clear();
            }

            if( null != instance.loadedModels ) {
                instance.loadedModels.clear();
            }

            if( null != instance.downloadingKeys ) {
                // The files must be deleted before the keys are cleared, because the deletion
                // iterates those keys.
                instance.deleteDownloadedFiles();
                instance.downloadingKeys.clear();
            }

        }
        instance = null;
    }

    /**
     * Deletes downloaded files associated with the ModelLoader.
     * This method removes the files of all models whose keys have been registered for download.
     */
    private void deleteDownloadedFiles(  ){
        synchronized ( downloadingKeys ) {
            for (String modelKey : (Set<String>) downloadingKeys) {
                File downloadedFile = new File(getFilePath(modelKey));
                downloadedFile.delete();
            }
        }
    }

    /**
     * The ModelLoader is responsible for loading 3D models.
     * It can load models from local files or URLs and manage their lifecycle.
     */
    private ModelLoader()
    {
        modelDir = StorageUtils.getDirectory( "model3d" );
    }

    /**
     * Converts a URL into a unique cache key string.
     * The cache key is generated based on the scheme of the URL (e.g., "file", "http", "https", "asset").
     *
     * @param url The URL from which the cache key is generated.
     * @return A unique cache key string derived from the given URL.
     */
    static String toCacheKey( String url )
    {
        String cacheKey;

        // The url must have a scheme: a null scheme cannot be switched on.
        String scheme = Uri.parse(url).getScheme();
        String truncatedUrl = url.substring(url.indexOf("://") + 3);

        switch (scheme) {
            case "file":
                // Takes the file name without its extension, so a file saved by getFilePath maps
                // back to the key it was saved under. For example, ".../model3d/abc.glb" gives
                // "abc". The name must contain a dot after the last slash, or substring throws.
                if (truncatedUrl.contains("model3d")) {
                    int lastSlash = truncatedUrl.lastIndexOf("/");
                    int lastExtensionDot = truncatedUrl.lastIndexOf(".");
                    cacheKey = truncatedUrl.substring(lastSlash + 1, lastExtensionDot);
                } else {
                    cacheKey = Integer.toString(truncatedUrl.hashCode());
                }
                break;
            case "http":
            case "https":
            case "asset":
                // Create key based on the URL without its scheme
                cacheKey = Integer.toString(truncatedUrl.hashCode());
                break;
            default:
                // fallback with full URL
                cacheKey = Integer.toString(url.hashCode());
                break;
        }

        return cacheKey;
    }

    /**
     * Returns the local file path for a 3D model based on its key.
     * This method combines the application's model directory path with the model key to generate the full file path.
     *
     * @param key The unique identifier for the 3D model.
     * @return The local file path for the 3D model.
     */
    String getFilePath(final String key )
    {
        // Every model is stored as "<modelDir>/<key>.glb". Downloads are written here and deleted
        // from here.
        return modelDir + File.separator + key + ".glb";
    }

    /**
     * Generates a file URL for a local 3D model based on its unique key.
     * This method uses the {@link #getFilePath(String)} method to obtain the full file path and constructs a URL with the "file:/" scheme.
     *
     * @param key The unique identifier for the 3D model.
     * @return A URL representing the local file path for the 3D model.
     */
    String getFileUrl(final String key )
    {
        return "file:/" + getFilePath( key );
    }

    /**
     * Loads a 3D model from a local file path, asset, or URL. If the model has already been loaded, the cached model will be used.
     * This method handles model loading based on the source, whether it's a file, asset, or remote URL.
     *
     * @param url      The path, URL, or asset location of the 3D model.
     * @param callback The callback to notify when the model is loaded or if an error occurs.
     */
    public void loadModel( final String url, final ImageCallback callback )
    {
        final ModelSource modelSource = new ModelSource(url);
        // Local sources are cached and answered on the caller's thread. Remote sources are
        // answered later from the network callback. Callbacks receive the cache key, not the model
        // data.
        if (!loadedModels.containsKey(modelSource.getKey())) {
            if (modelSource.isRemote()) {
                downloadModel(modelSource, callback);
                return;
            }
            loadedModels.put(modelSource.getKey(), modelSource);
        }
        callback.onResult(modelSource.getKey(), null);
    }

    /**
     * Holds information about a 3D model source, including its URL and a unique key for caching purposes.
     * This class is immutable and provides methods to retrieve the model's key and URL, as well as determine if it's remote.
     */
    private final static class ModelSource
    {
        private final String url;
        private final String key;
        private final String scheme;

        /**
         * Constructs a ModelSource instance.
         *
         * @param url The URL of the model.
         */
        ModelSource( String url )
        {
            this.url = url;
            this.key = toCacheKey( url );
            this.scheme = Uri.parse( url ).getScheme();
        }

        /**
         * Gets the key associated with this model source in order to load from/save to loadedModels map
         * @return The key for the model source.
         */
        String getKey()
        {
            return key;
        }

        /**
         * Gets the URL associated with this model source.
         * @return The URL of the model source.
         */
        String getUrl() {
            return url;
        }

        /**
         * Checks if the model source is a remote source based on its URL scheme.
         *
         * @return True if the source is remote (e.g., "https" or "http"), otherwise false.
         */
        boolean isRemote()
        {
            // Only http and https count as remote. Any other scheme is treated as already local.
            return scheme.equals("https") || scheme.equals("http");
        }
    }

    /**
     * Downloads the model from the specified {@link ModelSource}.
     *
     * @param modelSource The {@link ModelSource} containing the URL for downloading.
     * @param callback    Callback to be executed once the model is downloaded.
     */
    private void downloadModel(final ModelSource modelSource, final ImageCallback callback )
    {
        // Register the callback; only the first request for a key starts a download
        synchronized( downloadingKeys ){
            if( loadedModels.containsKey( modelSource.getKey() ) ){
                // The download finished after loadModel checked the cache.
                callback.onResult(modelSource.getKey(), null);
                return;
            }
            List pendingTasks = (List)pendingCallbacks.get(modelSource.getKey());
            if( null == pendingTasks ){
                pendingTasks = new ArrayList();
            }
            pendingTasks.add(callback);
            pendingCallbacks.put( modelSource.getKey(), pendingTasks );

            // if the task is already running then return
            if( downloadingKeys.contains( modelSource.getKey() ) ){
                // This model is currently being downloaded. Just add a callback.
                return;
            }
            // From here on, later requests for this key only queue their callback and wait for
            // this download.
            downloadingKeys.add( modelSource.getKey() );
        }

        TaskRunner.submit(() -> {
            // The downloaded file is re-registered under its local file URL, while keeping the
            // original remote key.
            final String fileUrl = getFileUrl( modelSource.getKey() );
            UrlClient.fetch(new HttpRequest.HttpRequestBuilder(modelSource.getUrl())
                    .setDestinationFile(new File(getFilePath(modelSource.getKey()))).build(),
                    (HttpResponseHandler) (request, data, responseCode, lastModified) -> {
                        if( ResponseCategory.isSuccess( responseCode ) ){
                            // downloading the file was successful
                            ModelSource downloadedModel = new ModelSource(fileUrl);
                            // Stored before the callbacks run, so loadModel calls made from inside
                            // a callback hit the cache.
                            List pendingTask;
                            synchronized( downloadingKeys ){
                                loadedModels.put( modelSource.getKey(), downloadedModel );
                                pendingTask = (List)pendingCallbacks.remove( modelSource.getKey() );
                            }
                            if( null != pendingTask ){
                                for( ImageCallback cb : (List<ImageCallback>)pendingTask ){
                                    cb.onResult(modelSource.getKey(), null);
                                }
                            }
                        } else {
                            synchronized( downloadingKeys ){
                                MPDebugLog.LogW(TAG, "Could not download 3D model from: " + modelSource.getUrl() );
                                // Removed only on failure, so a later loadModel for the same url
                                // starts a new download. Every waiting callback gets a null key
                                // and UNKNOWN_ERROR.
                                downloadingKeys.remove( modelSource.getKey() );
                                List pendingTask = (List)pendingCallbacks.get(modelSource.getKey());
                                if( null != pendingTask ){
                                    for( ImageCallback cb : (List<ImageCallback>)pendingTask ){
                                        cb.onResult(null, new MIError(MIErrorEnum.UNKNOWN_ERROR));
                                    }
                                }
                            }
                        }
                        // Clears the queue for this key in both outcomes, so each callback runs at
                        // most once per download.
                        pendingCallbacks.remove(modelSource.getKey());
                    }
            );
        });
    }

}

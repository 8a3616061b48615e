/*
 * Loads the app configuration through the CachedDataLoader machinery, tagging its cache
 * "_appconfig_" and decoding JSON, given as a string or a stream, into an MPAppConfig. The request
 * url is always composed from cacheDir and cacheName, so setCacheName rebuilds it whenever the
 * name changes.
 */
package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.lang.ref.WeakReference;

class AppConfigLoader extends CachedDataLoader {

    AppConfigLoader(WeakReference context, String baseUrl, String apiKey) {
        super(context, baseUrl, apiKey);
        this.cacheTag = "_appconfig_";
        this.useCompositeKey = true;
        this.timeoutSeconds = 1003;
        this.errorOnNoData = 1004;
        url = CacheKeys.compose(cacheDir, cacheName);
    }

    @Override
    protected void loadWithCallback(FetchResult fetchResult) {
        this.load(url, fetchResult);
    }
    @Override
    protected void setCacheName(String key){
        this.cacheName = key;
        url = CacheKeys.compose(cacheDir, cacheName);
    }
    @Override
    protected MPAppConfig decodeString(String rawJson) {
        return (MPAppConfig) MPJsonParser.parse(rawJson, new AppConfigType().getType());
    }

    @Override
    protected MPAppConfig decodeStream(InputStream source) {
        return (MPAppConfig) MPJsonParser.parse(source, new AppConfigType().getType());
    }


    /**
     * Captures MPAppConfig as a generic type so the parser receives a full Type rather than a raw
     * class.
     */
    static class AppConfigType extends TypeToken<MPAppConfig> {
    }
}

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
        this.noDataErrorCode = 1004;
        url = CacheKeys.compose(cacheDir, cacheName);
    }

    @Override
    protected void loadData(FetchResult fetchResult) {
        this.load(url, fetchResult);
    }
    @Override
    protected void setCacheName(String key){
        this.cacheName = key;
        url = CacheKeys.compose(cacheDir, cacheName);
    }
    @Override
    protected MPAppConfig parseString(String rawJson) {
        return (MPAppConfig) MPJsonParser.parse(rawJson, new AppConfigType().getType());
    }

    @Override
    protected MPAppConfig parseStream(InputStream source) {
        return (MPAppConfig) MPJsonParser.parse(source, new AppConfigType().getType());
    }


    static class AppConfigType extends TypeToken<MPAppConfig> {
    }
}

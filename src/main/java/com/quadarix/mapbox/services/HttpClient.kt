package com.quadarix.mapbox.services

import okhttp3.OkHttpClient

/**
 * One HTTP client for the Mapbox services, so their calls share its connections and threads.
 */
internal object HttpClient {
    val client: OkHttpClient by lazy { OkHttpClient() }
}

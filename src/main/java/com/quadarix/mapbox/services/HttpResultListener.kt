package com.quadarix.mapbox.services

/**
 * Gets a service call's body, null when there is none, and its HTTP status code.
 */
fun interface HttpResultListener {
    fun onResult(response: String?, responseCode: Int)
}

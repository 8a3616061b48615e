/*
 * Matches replies from the plan page to the Kotlin callbacks waiting on them. A caller registers a
 * callback under a query id and may unregister it. postMessage, called from the page, parses the
 * reply, takes the callback out of the map and completes it with a Result.
 */
package com.lannelio.fplan.jsInteraction

import android.webkit.JavascriptInterface
import com.lannelio.fplan.utils.JsonUtils
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The JavaScript interface, registered as LanneLioJsBridge, through which the plan page answers
 * asynchronous queries. Each reply is {queryId, payload} or {queryId, error} and goes to the
 * callback registered under its query id, once.
 */
internal class JsBridge {

    /**
     * postMessage runs on a WebView background thread, so the map must tolerate access from more
     * than one thread.
     */
    private val callbacks = ConcurrentHashMap<String, (Result<Any>) -> Unit>()

    fun registerCallback(queryId: String, callback: (Result<Any>) -> Unit) {
        // A second registration under the same id replaces the first, which then is never called.
        callbacks[queryId] = callback
    }

    fun unregisterCallback(queryId: String) {
        callbacks.remove(queryId)
    }

    /**
     * Runs on a WebView background thread. A reply that is not JSON, or names no waiting query
     * (such as the "windowOnError:<query>" reports of failed commands), is dropped.
     */
    @JavascriptInterface
    fun postMessage(message: String) {
        val reply = runCatching { JsonUtils.instance.parseToJsonElement(message).jsonObject }.getOrNull() ?: return
        val queryId = reply["queryId"]?.jsonPrimitive?.contentOrNull ?: return
        // remove rather than get, so a repeated reply with the same id finds nothing and the
        // callback runs at most once.
        val callback = callbacks.remove(queryId) ?: return
        val payload = reply["payload"]?.jsonPrimitive?.contentOrNull
        val error = reply["error"]?.jsonPrimitive?.contentOrNull
        // Success needs a payload and no error. A reply with both fails with the error text, and
        // one with neither fails with Reply without payload. A JSON null has no content and counts
        // as missing.
        callback(
            if (payload != null && error == null) Result.success(payload)
            else Result.failure(IllegalStateException(error ?: "Reply without payload"))
        )
    }
}

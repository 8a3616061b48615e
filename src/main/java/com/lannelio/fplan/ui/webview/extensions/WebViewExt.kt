/*
 * Wraps WebView script evaluation in suspend functions. One waits for the value evaluateJavascript
 * returns. The other tags a query with a fresh ID and waits for the answer to arrive through
 * JsBridge under that ID.
 */
package com.lannelio.fplan.ui.webview.extensions

import android.webkit.WebView

import com.lannelio.fplan.jsInteraction.JSQuery
import com.lannelio.fplan.jsInteraction.JsBridge

import java.util.UUID

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun WebView.evaluateJavaScript(script: String): Any? =
    suspendCancellableCoroutine { continuation ->
        evaluateJavascript(script) { result ->
            continuation.resume(result, null)
        }
    }

internal suspend fun WebView.evaluateJavaScriptAsync(
    jsQuery: JSQuery,
    jsBridge: JsBridge
): String = suspendCancellableCoroutine { continuation ->
    val queryId: String = UUID.randomUUID().toString()

    // If the caller is cancelled, the callback is removed so the bridge no longer holds it.
    continuation.invokeOnCancellation {
        jsBridge.unregisterCallback(queryId)
    }

    @Suppress("HardCodedStringLiteral")
    val modifiedJSQuery = jsQuery.value.replace("__QUERY_ID__", queryId)

    // The callback is registered before the script runs, so a reply has somewhere to go. The
    // isActive check keeps a later reply from resuming a finished or cancelled continuation.
    jsBridge.registerCallback(queryId) { result ->
        if (continuation.isActive) {
            result.fold(
                onSuccess = { continuation.resume(it as String) },
                onFailure = { continuation.resumeWithException(it) }
            )
        }
    }

    evaluateJavascript(modifiedJSQuery, null)
}

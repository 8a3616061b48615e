/*
 * Turns WebView navigation and error events into calls to the callbacks given at construction. The
 * optional loader may serve requests locally, and top-level http(s) navigations may be handed to
 * the app. Main-frame load failures, HTTP status errors and SSL errors reach onError as
 * Throwables.
 */
package com.lannelio.fplan.ui.webview

import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.webkit.WebViewAssetLoader

internal class WKWebViewClient(
    private val onPageFinished: () -> Unit,
    private val onError: (Throwable) -> Unit,
    private val onExternalLink: (String) -> Boolean = { false },
    private val assetLoader: WebViewAssetLoader? = null
) : WebViewClient() {

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest
    ): WebResourceResponse? {
        // With no loader this returns null, so the WebView fetches the request itself.
        return assetLoader?.shouldInterceptRequest(request.url)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url?.toString() ?: return false

        // Only top-level links that are not redirects and whose URL starts with "http" (which
        // includes https) reach onExternalLink. A true return stops the WebView from loading them,
        // and the default lambda lets every load proceed.
        return if (request.isForMainFrame && !request.isRedirect && url.startsWith("http")) {
            onExternalLink(url)
        } else {
            false
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        onPageFinished.invoke()
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        // Errors from subresources such as images or scripts are ignored.
        if (request.isForMainFrame) {
            onError(Throwable("WebView error ${error.description} (code ${error.errorCode})"))
        }
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        response: WebResourceResponse
    ) {
        if (request.isForMainFrame && response.statusCode >= 400) {
            onError(Throwable("HTTP error ${response.statusCode}"))
        }
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        // Cancelling refuses the certificate, so the load stops, and this is reported for any
        // frame, not only the main one.
        handler?.cancel()
        onError(Throwable("SSL Error: ${error?.primaryError}"))
    }
}

/*
 * Passes WebView chrome events on to the app: load progress goes to the constructor lambda.
 * Console messages are reported as not handled, so the WebView's default handling applies.
 */
package com.lannelio.fplan.ui.webview

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView

internal class WKWebChromeClient(
    private val onProgressChanged: (Int) -> Unit
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        onProgressChanged.invoke(newProgress)
    }

    @Suppress("EmptyFunctionBlock")
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean =
        false
}

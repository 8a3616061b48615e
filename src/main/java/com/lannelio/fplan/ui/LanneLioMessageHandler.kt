/*
 * Receives strings that page JavaScript posts through postMessage. It relays each one to the
 * listener inside a coroutine launched on the supplied scope.
 */
package com.lannelio.fplan.ui

import android.webkit.JavascriptInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LanneLioMessageHandler(
    private val listener: ILanneLioMessageListener,
    private val scope: CoroutineScope
) {
    companion object {
        const val NAME = "lanneLioMessageHandler"
    }

    @JavascriptInterface
    fun postMessage(message: String) {
        scope.launch {
            listener.messageDidReceive(message)
        }
    }
}

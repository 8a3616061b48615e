/*
 * Receives JSON console messages posted from web page script, decodes each into a
 * LanneLioConsoleMessage and reports the outcome to the listener as a success or failure result,
 * tagged with the current plan link. The listener, plan link and scope can be replaced at any
 * time, and the default scope uses the main dispatcher.
 */
package com.lannelio.fplan.jsInteraction.debugHandlers

import android.annotation.SuppressLint
import android.webkit.JavascriptInterface
import com.lannelio.fplan.api.app.ILanneLioPlanMessageListener
import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.app.model.LanneLioLinkType
import com.lannelio.fplan.api.app.model.LanneLioResult
import com.lannelio.fplan.jsInteraction.handlers.IMessageHandler
import com.lannelio.fplan.jsInteraction.model.LanneLioConsoleMessage
import com.lannelio.fplan.utils.JsonUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString

internal class ConsoleMessageHandler(
    private var planLink: LanneLioLinkType
) : IMessageHandler {
    private var listener: ILanneLioPlanMessageListener? = null
    /**
     * Main.immediate runs the coroutine at once when already on the main thread, and otherwise
     * dispatches it to the main thread.
     */
    private var scope: CoroutineScope = CoroutineScope(Dispatchers.Main.immediate)

    override fun setListener(listener: ILanneLioPlanMessageListener?) {
        this.listener = listener
    }

    override fun setPlanLink(planLink: LanneLioLinkType) {
        this.planLink = planLink
    }

    override fun setScope(scope: CoroutineScope) {
        this.scope = scope
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    override fun postMessage(message: String?) {
        // Script bridge calls arrive on a WebView background thread, so the work moves onto the
        // scope. The listener and planLink are read when the coroutine runs, not when the message
        // arrives.
        scope.launch {
            try {
                val msg = message?.let {
                    require(it.isNotBlank()) { "Input JSON string is null or blank" }
                    JsonUtils.instance.decodeFromString<LanneLioConsoleMessage>(it)
                } ?: throw IllegalArgumentException("LanneLioConsoleMessage decoded as null")

                listener?.consoleMessageDidReceive(
                    LanneLioResult.success(msg),
                    planLink
                )
            } catch (e: Exception) {
                listener?.consoleMessageDidReceive(
                    LanneLioResult.failure(LanneLioError.PlanMessageError(e)),
                    planLink
                )
            }
        }
    }
}

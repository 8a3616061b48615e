/*
 * Receives JSON window error reports posted from web page script, decodes them into
 * LanneLioWindowError and passes a success or failure result to the listener together with the
 * plan link. The setters swap the listener, link and scope, and each post launches one coroutine
 * on whichever scope is current.
 */
package com.lannelio.fplan.jsInteraction.debugHandlers

import android.annotation.SuppressLint
import android.webkit.JavascriptInterface
import com.lannelio.fplan.api.app.ILanneLioPlanMessageListener
import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.app.model.LanneLioLinkType
import com.lannelio.fplan.api.app.model.LanneLioResult
import com.lannelio.fplan.jsInteraction.handlers.IMessageHandler
import com.lannelio.fplan.jsInteraction.model.LanneLioWindowError
import com.lannelio.fplan.utils.JsonUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString

internal class WindowOnErrorHandler(
    private var planLink: LanneLioLinkType
) : IMessageHandler {
    private var listener: ILanneLioPlanMessageListener? = null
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
        scope.launch {
            try {
                // A null message skips this block and reaches the throw below, and a blank one
                // fails the require. Both end in the catch, as malformed JSON does.
                val msg = message?.let {
                    require(it.isNotBlank()) { "Input JSON string is null or blank" }
                    JsonUtils.instance.decodeFromString<LanneLioWindowError>(it)
                } ?: throw IllegalArgumentException("LanneLioWindowError decoded as null")

                listener?.windowErrorDidReceive(
                    LanneLioResult.success(msg),
                    planLink
                )
            } catch (e: Exception) {
                // Any exception becomes a PlanMessageError failure, so a bad post never escapes
                // the coroutine. With no listener set, the result is dropped.
                listener?.windowErrorDidReceive(
                    LanneLioResult.failure(LanneLioError.PlanMessageError(e)),
                    planLink
                )
            }
        }
    }
}

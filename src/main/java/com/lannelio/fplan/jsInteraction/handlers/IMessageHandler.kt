/*
 * Contract for script bridge handlers: the setters pick the result listener, the tagging plan link
 * and the coroutine scope, and postMessage takes the page's raw JSON string.
 */
package com.lannelio.fplan.jsInteraction.handlers

import android.webkit.JavascriptInterface
import com.lannelio.fplan.api.app.ILanneLioPlanMessageListener
import com.lannelio.fplan.api.app.model.LanneLioLinkType
import kotlinx.coroutines.CoroutineScope

internal interface IMessageHandler {
    fun setListener(listener: ILanneLioPlanMessageListener?)
    fun setPlanLink(planLink: LanneLioLinkType)
    fun setScope(scope: CoroutineScope)

    @JavascriptInterface
    fun postMessage(message: String?)
}

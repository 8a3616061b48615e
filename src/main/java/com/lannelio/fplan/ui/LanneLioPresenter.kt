/*
 * Runs one plan in a WebView. It loads a URL built from the link and parameters, and tracks the
 * status flow from Loading through Initialization to Ready, or to Error. When the page finishes, a
 * readiness query goes out; the reply installs the event subscription script and marks the plan
 * Ready. A 60-second timer turns a stall in either stage into an error. Commands are sent as
 * scripts whose results are ignored, queries decode a script's JSON result, and page events reach
 * the listener through the handlers. Location positions are pushed back into the page.
 */
package com.lannelio.fplan.ui

import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.lannelio.fplan.api.app.LanneLioPlan
import com.lannelio.fplan.api.app.ILanneLioPlanMessageListener
import com.lannelio.fplan.api.app.ILanneLioPlanPresenter
import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.app.model.LanneLioLinkType
import com.lannelio.fplan.api.app.model.LanneLioPlanParameter
import com.lannelio.fplan.api.app.model.LanneLioPlanStatus
import com.lannelio.fplan.api.app.model.LanneLioResult
import com.lannelio.fplan.api.app.model.isAllowConsent
import com.lannelio.fplan.api.app.model.isDisableGps
import com.lannelio.fplan.api.downloader.assetLoaderUrl
import com.lannelio.fplan.api.locationProvider.LanneLioLocationProviderDelegate
import com.lannelio.fplan.api.locationProvider.ILanneLioLocationProvider
import com.lannelio.fplan.api.locationProvider.model.LanneLioLocationProviderType
import com.lannelio.fplan.api.locationProvider.model.LanneLioPosition
import com.lannelio.fplan.api.locationProvider.model.isValid
import com.lannelio.fplan.api.locationProvider.model.sanitized
import com.lannelio.fplan.api.preloader.LanneLioPreloadedPlanInfo
import com.lannelio.fplan.jsInteraction.DebugHandlerType
import com.lannelio.fplan.jsInteraction.JSQuery
import com.lannelio.fplan.jsInteraction.JsBridge
import com.lannelio.fplan.jsInteraction.handlers.IMessageHandler
import com.lannelio.fplan.jsInteraction.model.LanneLioBookmark
import com.lannelio.fplan.jsInteraction.model.LanneLioBooth
import com.lannelio.fplan.jsInteraction.model.LanneLioBoothClickEvent
import com.lannelio.fplan.jsInteraction.model.LanneLioCategory
import com.lannelio.fplan.jsInteraction.model.LanneLioCustomButtonEvent
import com.lannelio.fplan.jsInteraction.model.LanneLioDetails
import com.lannelio.fplan.jsInteraction.model.LanneLioDirection
import com.lannelio.fplan.jsInteraction.model.LanneLioElementsVisibility
import com.lannelio.fplan.jsInteraction.model.LanneLioExhibitor
import com.lannelio.fplan.jsInteraction.model.LanneLioFloor
import com.lannelio.fplan.jsInteraction.model.LanneLioLanguage
import com.lannelio.fplan.jsInteraction.model.LanneLioRouteInfo
import com.lannelio.fplan.jsInteraction.model.LanneLioRouteWaypoint
import com.lannelio.fplan.jsInteraction.model.LanneLioSearchModel
import com.lannelio.fplan.jsInteraction.model.LanneLioVisitedClickEvent
import com.lannelio.fplan.jsInteraction.model.URLQueryItem
import com.lannelio.fplan.network.URLProvider
import com.lannelio.fplan.network.persistence.OfflinePlanRepository
import com.lannelio.fplan.network.planErrorRequest.PlanErrorRequestModel
import com.lannelio.fplan.ui.webview.extensions.evaluateJavaScript
import com.lannelio.fplan.ui.webview.extensions.evaluateJavaScriptAsync
import com.lannelio.fplan.utils.JsonUtils
import com.lannelio.fplan.utils.logSdkError
import com.lannelio.fplan.utils.toLogParts
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString

internal class LanneLioPresenter(
    planLink: LanneLioLinkType,
    initialAdditionalParams: List<LanneLioPlanParameter>,
    initialLocationProvider: ILanneLioLocationProvider?,
    initialIsDebugModeEnabled: Boolean,
    private val messageListener: ILanneLioPlanMessageListener?,
    private val offlinePlanRepository: OfflinePlanRepository,
    internal val preloadedPlanInfo: LanneLioPreloadedPlanInfo? = null,
    webViewFactory: (LanneLioLinkType, onReady: () -> Unit, onProgress: (Int) -> Unit, onError: (Throwable) -> Unit) -> WebView,
) : ILanneLioPlanPresenter,
    ILanneLioPlanMessageListener,
    ILanneLioMessageListener,
    LanneLioLocationProviderDelegate {

    companion object {
        private const val TAG = "LanneLioPresenter"
        /**
         * Must match the window.fplanHandler name the subscription script calls, since the unified
         * handler is registered under this name in init.
         */
        internal const val UNIFIED_HANDLER_NAME = "fplanHandler"

        /**
         * Once ___fp.ready resolves, installs page callbacks that each pass their event as JSON to
         * fplanHandler. Booth clicks are cut down to chosen fields, with exhibitors reduced to
         * ids. A floor that is not an object becomes a floor named after its string value, with
         * index 0 and both flags false. The other callbacks call preventDefault when the event has
         * one, then forward the whole event.
         */
        private const val UNIFIED_SUBSCRIPTION_SCRIPT = """
        ___fp.ready.then(() => {
            ___fp.onBoothClick = e => {
                const t = e?.target;
                if (!t) return;
                window.fplanHandler.onBoothClick(JSON.stringify({
                    target: {
                        id: t.id,
                        name: t.name,
                        externalId: t.externalId,
                        isSpecial: t.isSpecial ?? t.special,
                        exhibitors: Array.isArray(t.exhibitors) ? t.exhibitors.map(x => x.id) : [],
                        layer: t.layer ? { name: t.layer.name, description: t.layer.description } : null
                    }
                }));
            };

            ___fp.onDirection = e => {
                if (typeof e?.preventDefault === 'function') e.preventDefault();
                window.fplanHandler.onDirection(JSON.stringify(e));
            };

            ___fp.onDetails = e => {
                if (typeof e?.preventDefault === 'function') e.preventDefault();
                window.fplanHandler.onDetails(JSON.stringify(e));
            };

            ___fp.onBookmarkClick = e => {
                if (typeof e?.preventDefault === 'function') e.preventDefault();
                window.fplanHandler.onBookmarkClick(JSON.stringify(e));
            };

            ___fp.onCategoryClick = e => {
                if (typeof e?.preventDefault === 'function') e.preventDefault();
                window.fplanHandler.onCategoryClick(JSON.stringify(e));
            };

            ___fp.onExhibitorCustomButtonClick = e => {
                if (typeof e?.preventDefault === 'function') e.preventDefault();
                window.fplanHandler.onExhibitorCustomButtonClick(JSON.stringify(e));
            };

            ___fp.onCurrentPositionChanged = e => {
                if (typeof e?.preventDefault === 'function') e.preventDefault();
                window.fplanHandler.onCurrentPositionChanged(JSON.stringify(e));
            };

            ___fp.onFloorActivated = f => {
                const floor = (f && typeof f === 'object')
                    ? {
                        name: String(f.name ?? ""),
                        shortName: String(f.shortName ?? ""),
                        description: String(f.description ?? ""),
                        index: Number(f.index ?? 0),
                        active: Boolean(f.active ?? f.isActive ?? false),
                        disabled: Boolean(f.disabled ?? f.isDisabled ?? false)
                    }
                    : {
                        name: String(f ?? ""),
                        shortName: "",
                        description: "",
                        index: 0,
                        active: false,
                        disabled: false
                    };
                window.fplanHandler.onFloorActivated(JSON.stringify(floor));
            };

            ___fp.onVisitedClick = e => {
                if (typeof e?.preventDefault === 'function') e.preventDefault();
                window.fplanHandler.onVisitedClick(JSON.stringify(e));
            };
        });
        """
    }

    override val id: UUID
    /**
     * Can change through reloadPlan, which also pushes the new link to every handler.
     */
    override var planLink: LanneLioLinkType

    /**
     * Every launch in the presenter uses this scope. SupervisorJob keeps one failed child from
     * cancelling the rest. Main.immediate keeps WebView calls on the main thread and runs at once
     * when already there. Once dispose cancels it, nothing launched on it runs again.
     */
    private val presenterScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Built once from the debug flag given at construction; later flag changes through reloadPlan
     * attach or detach handlers but leave this script as it is.
     */
    private val debugScript = if (initialIsDebugModeEnabled) {
        DebugHandlerType.entries.joinToString(separator = "\n") { it.subscriptionQuery }
    } else null
    private val webView: WebView

    /**
     * Stored parameters sent on every load. additionalParams exposes this same list under a
     * read-only type, so callers see later edits.
     */
    private val _additionalParams: MutableList<LanneLioPlanParameter> = initialAdditionalParams.toMutableList()
    override val additionalParams: List<LanneLioPlanParameter> get() = _additionalParams
    private var _isDebugModeEnabled: Boolean = initialIsDebugModeEnabled
    override val isDebugModeEnabled: Boolean get() = _isDebugModeEnabled

    private var _locationProvider: ILanneLioLocationProvider? = initialLocationProvider
    override val locationProvider: ILanneLioLocationProvider? get() = _locationProvider

    /**
     * Compares with !=, so stopUpdatingLocation leaves a provider equal to the global one running.
     */
    private val isLocationProviderNotGlobal: Boolean
        get() = _locationProvider != LanneLioPlan.globalLocationProvider

    /**
     * Internal so the timeout extension in another file can move it to an error; most status
     * changes here are also copied to preloadedPlanInfo.
     */
    internal val _planStatusFlow = MutableStateFlow<LanneLioPlanStatus>(LanneLioPlanStatus.Loading(0))
    override val planStatusFlow: StateFlow<LanneLioPlanStatus> get() = _planStatusFlow

    /**
     * Set by attachListener on the first attach that finds an owner, and cleared by the lifecycle
     * observer when it unregisters.
     */
    internal var boundLifecycle: Lifecycle? = null
    /**
     * reloadJob is the pending delayed reload and timeoutJob the running timer; each is cancelled
     * before it is replaced.
     */
    private var reloadJob: Job? = null
    private var timeoutJob: Job? = null
    /**
     * Guards attach and detach so repeated calls neither register nor remove the interfaces twice.
     */
    private var debugHandlersAttached = false

    /**
     * Receives the page's readiness reply; because it launches on presenterScope,
     * messageDidReceive runs on the main thread.
     */
    private val messageHandler = LanneLioMessageHandler(this, presenterScope)
    /**
     * Both start with the initial link. reloadPlan updates them when the link changes, and
     * setMessageListener gives them a listener and scope.
     */
    private val unifiedMessageHandler = UnifiedMessageHandler(planLink)
    private val debugMessageHandlers: Map<DebugHandlerType, IMessageHandler> =
        DebugHandlerType.getAllHandlers(planLink)
    /**
     * Answers the asynchronous search call made through evaluateJavaScriptAsync.
     */
    private val jsBridge = JsBridge()

    private val attachListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            // The lifecycle is bound once, on the first attach that finds an owner; its onDestroy
            // disposes the presenter unless it is preloaded. Location updates follow attach and
            // detach.
            if (boundLifecycle == null) {
                val owner = ViewTreeLifecycleOwner.get(v)
                if (owner != null) {
                    boundLifecycle = owner.lifecycle
                    owner.lifecycle.addObserver(LanneLioPresenterLifecycleObserver(this@LanneLioPresenter))
                }
            }
            if (locationProvider != null) {
                startUpdatingLocation()
            }
        }

        // stopUpdatingLocation leaves the global provider running.
        override fun onViewDetachedFromWindow(v: View) {
            if (locationProvider != null) {
                stopUpdatingLocation()
            }
        }
    }


    override val view: View get() = webView


    init {
        // A preloaded presenter keeps the preloaded id, which reloadPlan uses to find its entry in
        // the preloader.
        this.id = preloadedPlanInfo?.id ?: UUID.randomUUID()
        this.planLink = planLink

        // Page-finished starts readiness, progress feeds the Loading status, and WebView errors
        // become a PlanLoadingError.
        webView = webViewFactory(
            planLink,
            { requestPlanReadiness() },
            { progress -> handleProgressUpdate(progress) },
            { error -> handleWebViewError(error) }
        )

        // Added before the view can be attached, so the first attach binds the lifecycle and
        // starts location updates.
        webView.addOnAttachStateChangeListener(attachListener)
        // JavaScript interfaces show up only after the next page load, so these, the debug
        // handlers and the unified handler are all added before loadPlan at the end of init.
        webView.addJavascriptInterface(jsBridge, "LanneLioJsBridge")
        webView.addJavascriptInterface(messageHandler, "lanneLioMessageHandler")
        applyDebugHandlers(isDebugModeEnabled)

        // setWebContentsDebuggingEnabled applies to every WebView in the app. The debug script
        // runs at document start for every origin where the WebView supports it; otherwise only a
        // warning is logged.
        if (isDebugModeEnabled) {
            WebView.setWebContentsDebuggingEnabled(true)
            debugScript?.let { script ->
                try {
                    if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                        WebViewCompat.addDocumentStartJavaScript(webView, script, setOf("*"))
                    } else {
                        Log.w(TAG, "addDocumentStartJavaScript not supported on this device/WebView version")
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to add document start script", e)
                }
            }
        }

        webView.addJavascriptInterface(unifiedMessageHandler, UNIFIED_HANDLER_NAME)

        // The provider is already stored, so setLocationProvider skips its DisableGps branch here.
        // It still makes this presenter the delegate and starts updates if the view is attached.
        locationProvider?.let { setLocationProvider(it) }
        messageListener?.let { setMessageListener(it) }

        // Comes last because it relies on the view, handlers and link set up above.
        loadPlan()
    }

    private fun handleProgressUpdate(progress: Int) {
        val currentStatus = _planStatusFlow.value
        // Moves only within Loading and ignores 0 and 100. For example, 45 during Loading(10)
        // gives Loading(45), but 45 during Initialization is ignored, so only page-finished ends
        // loading.
        if (currentStatus is LanneLioPlanStatus.Loading && progress in 1..99) {
            val newStatus = LanneLioPlanStatus.Loading(progress)
            _planStatusFlow.value = newStatus
            preloadedPlanInfo?.updateStatus(newStatus)
        }
    }

    private fun handleWebViewError(error: Throwable) {
        // A throwable without a message yields an empty error text.
        val status = LanneLioPlanStatus.Error(LanneLioError.PlanLoadingError(error.message.orEmpty()))
        _planStatusFlow.value = status
        preloadedPlanInfo?.updateStatus(status)
    }

    private fun loadPlan() {
        // Reset first so requestPlanReadiness, which acts only on Loading, can run when the page
        // finishes.
        _planStatusFlow.value = LanneLioPlanStatus.Loading(0)
        presenterScope.launch {
            val baseUrl = getLink()
            // An unresolvable link is reported at once, and no timer is started.
            if (baseUrl == null) {
                val error = LanneLioPlanStatus.Error(LanneLioError.InvalidPlanLink(planLink))
                _planStatusFlow.value = error
                preloadedPlanInfo?.updateStatus(error)
                return@launch
            }
            val params = buildParamsWithDefaults()
            val full = appendQueryItems(baseUrl, params)
            webView.loadUrl(full.toString())
            // Unless page-finished restarts it, a status still in Loading after 60 seconds becomes
            // a loading timeout.
            startTimeoutTimer()
        }
    }

    override fun messageDidReceive(message: String) {
        // Only a message arriving during Initialization finishes loading. A message in any other
        // status becomes a PlanMessageError that carries the message text.
        when (_planStatusFlow.value) {
            is LanneLioPlanStatus.Initialization -> prepareLoadedPlan()
            else -> _planStatusFlow.value = LanneLioPlanStatus.Error(LanneLioError.PlanMessageError(Throwable(message)))
        }
    }

    private fun prepareLoadedPlan() {
        // The readiness bridge is no longer needed; runCatching keeps a failed removal from
        // blocking Ready.
        runCatching { webView.removeJavascriptInterface("lanneLioMessageHandler") }

        // Subscribes the page callbacks to fplanHandler before the status turns Ready.
        webView.evaluateJavascript(UNIFIED_SUBSCRIPTION_SCRIPT, null)

        val readyStatus = LanneLioPlanStatus.Ready
        _planStatusFlow.value = readyStatus
        preloadedPlanInfo?.updateStatus(readyStatus)
    }

    override fun applyAdditionalParams(params: List<LanneLioPlanParameter>, isSaved: Boolean) {
        if (isSaved) {
            params.forEach { param ->
                val idx = _additionalParams.indexOfFirst { it.key.equals(param.key, ignoreCase = true) }
                if (idx != -1) _additionalParams[idx] = param else _additionalParams.add(param)
            }
        }
        // Every given param is pushed to the page, saved or not. Unsaved ones affect only the
        // current page and are gone after the next load.
        val items = params.map { it.toQueryItem() }
        val js = JSQuery.ApplyParameters(items).value
        webView.evaluateJavascript(js, null)
    }

    override fun removeAdditionalParams(keys: List<String>) {
        // Changes only the stored list, so the page keeps the values until the next load builds a
        // new URL.
        _additionalParams.removeAll { param ->
            keys.any { key -> key.equals(param.key, ignoreCase = true) }
        }
    }

    override fun setLocationProvider(provider: ILanneLioLocationProvider) {
        // When no provider was set before, the page is told DisableGps(true).
        val oldHadProvider = _locationProvider == null
        if (oldHadProvider) {
            val js = JSQuery.ApplyParameters(listOf(LanneLioPlanParameter.DisableGps(true).toQueryItem())).value
            webView.evaluateJavascript(js, null)
        }

        // Read before stopping, so the new provider resumes updates if the old one was running.
        val wasUpdating = _locationProvider?.isLocationUpdating ?: false
        stopUpdatingLocation()

        // The old provider stops reporting to this presenter before the new one becomes the
        // delegate.
        _locationProvider?.lanneLioLocationProviderDelegate = null
        _locationProvider = provider

        _locationProvider?.lanneLioLocationProviderDelegate = this

        // Also starts when the view is already attached, since attachListener only reacts to
        // attach events.
        if (wasUpdating || webView.isAttachedToWindow) {
            startUpdatingLocation()
        }
    }

    override fun removeLocationProvider() {
        // After clearing the provider, the page is told DisableGps(false).
        stopUpdatingLocation()
        _locationProvider?.lanneLioLocationProviderDelegate = null
        _locationProvider = null

        val js = JSQuery.ApplyParameters(listOf(LanneLioPlanParameter.DisableGps(false).toQueryItem())).value
        webView.evaluateJavascript(js, null)
    }

    override fun setMessageListener(listener: ILanneLioPlanMessageListener) {
        // The unified handler and every debug handler get the same listener, current link and
        // scope, so page events reach the listener on the main thread.
        unifiedMessageHandler.listener = listener
        unifiedMessageHandler.planLink = planLink
        unifiedMessageHandler.scope = presenterScope
        debugMessageHandlers.values.forEach { h ->
            h.setListener(listener)
            h.setPlanLink(planLink)
            h.setScope(presenterScope)
        }
    }

    override fun removeMessageListener() {
        // Only the listeners are cleared; link and scope stay set.
        unifiedMessageHandler.listener = null
        debugMessageHandlers.values.forEach { it.setListener(null) }
    }

    override fun reloadPlan(
        planLink: LanneLioLinkType?,
        additionalParams: List<LanneLioPlanParameter>?,
        locationProvider: ILanneLioLocationProvider?,
        messageListener: ILanneLioPlanMessageListener?,
        isDebugModeEnabled: Boolean?,
    ) {

        // Resetting and cancelling first means an old timer cannot time out the reloaded plan, and
        // a reload still pending from an earlier call never runs.
        _planStatusFlow.value = LanneLioPlanStatus.Loading(0)
        timeoutJob?.cancel()
        reloadJob?.cancel()

        // Replaces the page at once with a static grey page showing a grid spinner, while the real
        // load waits in reloadJob.
        webView.loadDataWithBaseURL(null, """
        <!DOCTYPE html>
        <html lang="en">
        <head>
            <title>Loading Page</title>
            <meta charset="utf-8" />
            <meta name="viewport" content="user-scalable=no, initial-scale=1.0, maximum-scale=1.0, width=device-width" />
            <style>
              html,
              body {
                touch-action: none;
                margin: 0;
                padding: 0;
                height: 100%;
                width: 100%;
                background: #ebebeb;
                position: fixed;
                overflow: hidden;
              }
              @media (max-width: 820px) and (min-width: 500px) {
                html {
                  font-size: 13px;
                }
              }
            </style>
            <style>
              .lds-grid {
                top: 42vh;
                margin: 0 auto;
                display: block;
                position: relative;
                width: 64px;
                height: 64px;
              }

              .lds-grid div {
                position: absolute;
                width: 13px;
                height: 13px;
                background: #aaa;
                border-radius: 50%;
                animation: lds-grid 1.2s linear infinite;
              }

              .lds-grid div:nth-child(1) { top: 6px; left: 6px; animation-delay: 0s; }
              .lds-grid div:nth-child(2) { top: 6px; left: 26px; animation-delay: -0.4s; }
              .lds-grid div:nth-child(3) { top: 6px; left: 45px; animation-delay: -0.8s; }
              .lds-grid div:nth-child(4) { top: 26px; left: 6px; animation-delay: -0.4s; }
              .lds-grid div:nth-child(5) { top: 26px; left: 26px; animation-delay: -0.8s; }
              .lds-grid div:nth-child(6) { top: 26px; left: 45px; animation-delay: -1.2s; }
              .lds-grid div:nth-child(7) { top: 45px; left: 6px; animation-delay: -0.8s; }
              .lds-grid div:nth-child(8) { top: 45px; left: 26px; animation-delay: -1.2s; }
              .lds-grid div:nth-child(9) { top: 45px; left: 45px; animation-delay: -1.6s; }

              @keyframes lds-grid {
                0%, 100% { opacity: 1; }
                50% { opacity: 0.5; }
              }
            </style>
        </head>
        <body>
        <div id="floorplan">
            <div class="lds-grid">
                <div></div><div></div><div></div>
                <div></div><div></div><div></div>
                <div></div><div></div><div></div>
            </div>
        </div>
        </body>
        </html>
    """, "text/html", "utf-8", null)

        planLink?.let { newPlanLink ->
            if (newPlanLink != this.planLink) {
                // Found by id, so only a preloaded presenter has an entry to update.
                val preloadedInfo = LanneLioPlan.preloader.preloadedPlansInfo.firstOrNull { it.id == this.id }
                preloadedInfo?.planLink = newPlanLink

                // The presenter and every handler take the new link, so later events report it.
                this.planLink = newPlanLink
                unifiedMessageHandler.planLink = newPlanLink
                debugMessageHandlers.values.forEach { it.setPlanLink(newPlanLink) }
            }
        }
        // A non-null list replaces the stored params entirely; an empty list clears them.
        additionalParams?.let { newParams ->
            _additionalParams.clear()
            _additionalParams.addAll(newParams)
        }

        locationProvider?.let {
            setLocationProvider(it)
        }
        messageListener?.let {
            setMessageListener(it)
        }

        // Handlers are attached or detached only when the flag actually changes.
        isDebugModeEnabled?.let { newValue ->
            if (newValue != _isDebugModeEnabled) {
                _isDebugModeEnabled = newValue
                applyDebugHandlers(newValue)
            }
        }

        // After one second, web storage and all cookies are cleared and loadPlan runs. WebStorage
        // and CookieManager are app-wide singletons, so the clearing is not limited to this view.
        // runCatching keeps a failure there from stopping the load.
        reloadJob = presenterScope.launch {
            delay(1000)
            runCatching {
                WebStorage.getInstance().deleteAllData()
                CookieManager.getInstance().removeAllCookies(null)
                CookieManager.getInstance().flush()
            }

            loadPlan()

            // locationProvider here is this call's parameter, so updates restart only when a
            // provider was passed to reloadPlan.
            if (locationProvider != null && webView.isAttachedToWindow) {
                startUpdatingLocation()
            }
        }
    }

    /**
     * Like the other commands below, builds a JSQuery string and runs it without reading a result.
     */
    override fun activateFloor(floor: LanneLioFloor) {
        val js = JSQuery.ActivateFloor(floor).value
        webView.evaluateJavascript(js, null)
    }

    override fun changeLanguage(language: LanneLioLanguage) {
        // The page receives the enum constant's name in lower case.
        val js = JSQuery.ChangeLanguage(language.name.lowercase()).value
        webView.evaluateJavascript(js, null)
    }

    override fun findLocation() {
        val js = JSQuery.FindLocation.value
        webView.evaluateJavascript(js, null)
    }

    override fun fitBounds() {
        val js = JSQuery.FitBounds.value
        webView.evaluateJavascript(js, null)
    }

    override fun highlightBooths(externalIds: List<String>) {
        val js = JSQuery.HighlightBooths(externalIds).value
        webView.evaluateJavascript(js, null)
    }

    override fun highlightExhibitors(externalIds: List<String>) {
        val js = JSQuery.HighlightExhibitors(externalIds).value
        webView.evaluateJavascript(js, null)
    }

    override fun selectBooth(nameOrExternalId: String) {
        val js = JSQuery.SelectBooth(nameOrExternalId).value
        webView.evaluateJavascript(js, null)
    }

    override fun selectCategory(name: String?) {
        val js = JSQuery.SelectCategory(name).value
        webView.evaluateJavascript(js, null)
    }

    override fun selectCurrentPosition(position: LanneLioPosition?, focus: Boolean) {
        val js = JSQuery.SelectCurrentPosition(position, focus).value
        webView.evaluateJavascript(js, null)
    }

    override fun selectExhibitor(nameOrExternalId: String) {
        val js = JSQuery.SelectExhibitor(nameOrExternalId).value
        webView.evaluateJavascript(js, null)
    }

    override fun selectRoute(waypoints: List<LanneLioRouteWaypoint>) {
        val js = JSQuery.SelectRoute(waypoints).value
        webView.evaluateJavascript(js, null)
    }

    override fun selectRoute(from: LanneLioRouteWaypoint, to: LanneLioRouteWaypoint) {
        val js = JSQuery.SelectRouteFrom(from, to).value
        webView.evaluateJavascript(js, null)
    }

    override fun setBookmarks(bookmarks: List<LanneLioBookmark>) {
        val js = JSQuery.SetBookmarks(bookmarks).value
        webView.evaluateJavascript(js, null)
    }

    override fun setElementsVisibility(visibility: LanneLioElementsVisibility) {
        val js = JSQuery.SetElementsVisibility(visibility).value
        webView.evaluateJavascript(js, null)
    }

    override fun switchView() {
        val js = JSQuery.SwitchView.value
        webView.evaluateJavascript(js, null)
    }

    override fun zoomIn() {
        val js = JSQuery.ZoomIn.value
        webView.evaluateJavascript(js, null)
    }

    override fun zoomOut() {
        val js = JSQuery.ZoomOut.value
        webView.evaluateJavascript(js, null)
    }

    /**
     * Every completion variant follows this pattern. It runs the suspend variant in presenterScope
     * and calls completion only while the scope is active, so a dispose during the call drops the
     * result.
     */
    override fun boothsList(completion: (result: LanneLioResult<List<LanneLioBooth>>) -> Unit) {
        presenterScope.launch {
            if (!isActive) return@launch
            val result = boothsList()
            if (isActive) {
                completion(result)
            }
        }
    }

    /**
     * Every suspend query decodes the same way: a null or blank result and any JSON error both
     * become a DecodingError, and a valid one decodes into the type named here.
     */
    override suspend fun boothsList(): LanneLioResult<List<LanneLioBooth>> {
        val js = JSQuery.BoothsList.value
        // The safe cast turns a non-string script result into null, which then fails as blank
        // input.
        val result = webView.evaluateJavaScript(js) as? String
        return runCatching {
            if (result.isNullOrBlank()) throw IllegalArgumentException("Input JSON string is null or blank")
            LanneLioResult.success(JsonUtils.instance.decodeFromString<List<LanneLioBooth>>(result))
        }.getOrElse { LanneLioResult.failure(LanneLioError.DecodingError(it, it.message)) }
    }

    override fun categoriesList(completion: (result: LanneLioResult<List<LanneLioCategory>>) -> Unit) {
        presenterScope.launch {
            if (!isActive) return@launch
            val result = categoriesList()
            if (isActive) {
                completion(result)
            }
        }
    }

    override suspend fun categoriesList(): LanneLioResult<List<LanneLioCategory>> {
        val js = JSQuery.CategoriesList.value
        val result = webView.evaluateJavaScript(js) as? String
        return runCatching {
            if (result.isNullOrBlank()) throw IllegalArgumentException("Input JSON string is null or blank")
            LanneLioResult.success(JsonUtils.instance.decodeFromString<List<LanneLioCategory>>(result))
        }.getOrElse { LanneLioResult.failure(LanneLioError.DecodingError(it, it.message)) }
    }

    override fun exhibitorsList(completion: (result: LanneLioResult<List<LanneLioExhibitor>>) -> Unit) {
        presenterScope.launch {
            if (!isActive) return@launch
            val result = exhibitorsList()
            if (isActive) {
                completion(result)
            }
        }
    }

    override suspend fun exhibitorsList(): LanneLioResult<List<LanneLioExhibitor>> {
        val js = JSQuery.ExhibitorsList.value
        val result = webView.evaluateJavaScript(js) as? String
        return runCatching {
            if (result.isNullOrBlank()) throw IllegalArgumentException("Input JSON string is null or blank")
            LanneLioResult.success(JsonUtils.instance.decodeFromString<List<LanneLioExhibitor>>(result))
        }.getOrElse { LanneLioResult.failure(LanneLioError.DecodingError(it, it.message)) }
    }

    override fun getElementsVisibility(completion: (result: LanneLioResult<LanneLioElementsVisibility>) -> Unit) {
        presenterScope.launch {
            if (!isActive) return@launch
            val result = getElementsVisibility()
            if (isActive) {
                completion(result)
            }
        }
    }

    override fun getFloors(completion: (result: LanneLioResult<List<LanneLioFloor>>) -> Unit) {
        presenterScope.launch {
            if (!isActive) return@launch
            val result = getFloors()
            if (isActive) {
                completion(result)
            }
        }
    }

    override suspend fun getFloors(): LanneLioResult<List<LanneLioFloor>> {
        val js = JSQuery.GetFloors.value
        val result = webView.evaluateJavaScript(js) as? String
        return runCatching {
            if (result.isNullOrBlank()) throw IllegalArgumentException("Input JSON string is null or blank")
            LanneLioResult.success(JsonUtils.instance.decodeFromString<List<LanneLioFloor>>(result))
        }.getOrElse { LanneLioResult.failure(LanneLioError.DecodingError(it, it.message)) }
    }

    override suspend fun getElementsVisibility(): LanneLioResult<LanneLioElementsVisibility> {
        val js = JSQuery.GetElementsVisibility.value
        val result = webView.evaluateJavaScript(js) as? String
        return runCatching {
            if (result.isNullOrBlank()) throw IllegalArgumentException("Input JSON string is null or blank")
            LanneLioResult.success(JsonUtils.instance.decodeFromString<LanneLioElementsVisibility>(result))
        }.getOrElse { LanneLioResult.failure(LanneLioError.DecodingError(it, it.message)) }
    }

    override fun getOptimizedRoutes(
        waypoints: List<LanneLioRouteWaypoint>,
        completion: (result: LanneLioResult<List<LanneLioRouteInfo>>) -> Unit,
    ) {
        presenterScope.launch {
            if (!isActive) return@launch
            val result = getOptimizedRoutes(waypoints)
            if (isActive) {
                completion(result)
            }
        }
    }

    override suspend fun getOptimizedRoutes(waypoints: List<LanneLioRouteWaypoint>): LanneLioResult<List<LanneLioRouteInfo>> {
        val js = JSQuery.GetOptimizedRoutes(waypoints).value
        val result = webView.evaluateJavaScript(js) as? String
        return runCatching {
            if (result.isNullOrBlank()) throw IllegalArgumentException("Input JSON string is null or blank")
            LanneLioResult.success(JsonUtils.instance.decodeFromString<List<LanneLioRouteInfo>>(result))
        }.getOrElse { LanneLioResult.failure(LanneLioError.DecodingError(it, it.message)) }
    }

    override fun search(
        text: String,
        completion: (result: LanneLioResult<List<LanneLioSearchModel>>) -> Unit,
    ) {
        presenterScope.launch {
            if (!isActive) return@launch
            val result = search(text)
            if (isActive) {
                completion(result)
            }
        }
    }

    override suspend fun search(text: String): LanneLioResult<List<LanneLioSearchModel>> {
        val query = JSQuery.Search(text)
        // Goes through the asynchronous path, which answers through jsBridge, registered as
        // LanneLioJsBridge in init.
        val result = webView.evaluateJavaScriptAsync(query, jsBridge)
        return runCatching {
            if (result.isNullOrBlank()) throw IllegalArgumentException("Input JSON string is null or blank")
            LanneLioResult.success(JsonUtils.instance.decodeFromString<List<LanneLioSearchModel>>(result))
        }.getOrElse { LanneLioResult.failure(LanneLioError.DecodingError(it, it.message)) }
    }

    override fun evaluateCustomScript(
        script: String,
        completion: (result: LanneLioResult<Any?>) -> Unit,
    ) {
        presenterScope.launch {
            if (!isActive) return@launch
            val result = evaluateCustomScript(script)
            if (isActive) {
                completion(result)
            }
        }
    }

    /**
     * Returns whatever evaluateJavaScript yields, without decoding; any thrown error is wrapped as
     * a DecodingError.
     */
    override suspend fun evaluateCustomScript(script: String): LanneLioResult<Any?> =
        runCatching {
            webView.evaluateJavaScript(script)
        }.fold(
            onSuccess = { LanneLioResult.success(it) },
            onFailure = { LanneLioResult.failure(LanneLioError.DecodingError(it, it.message)) }
        )

    /**
     * These event callbacks forward to the listener given at construction, when there is one.
     */
    override fun bookmarkDidClick(bookmark: LanneLioResult<LanneLioBookmark>, from: LanneLioLinkType) {
        messageListener?.bookmarkDidClick(bookmark, from)
    }

    override fun boothDidClick(
        boothEvent: LanneLioResult<LanneLioBoothClickEvent>,
        from: LanneLioLinkType,
    ) {
        messageListener?.boothDidClick(boothEvent, from)
    }

    override fun categoryDidClick(category: LanneLioResult<LanneLioCategory>, from: LanneLioLinkType) {
        messageListener?.categoryDidClick(category, from)
    }

    override fun currentPositionDidChange(position: LanneLioResult<LanneLioPosition>, from: LanneLioLinkType) {
        messageListener?.currentPositionDidChange(position, from)
    }

    override fun detailsDidClick(details: LanneLioResult<LanneLioDetails?>, from: LanneLioLinkType) {
        messageListener?.detailsDidClick(details, from)
    }

    override fun directionDidBuild(direction: LanneLioResult<LanneLioDirection?>, from: LanneLioLinkType) {
        messageListener?.directionDidBuild(direction, from)
    }

    override fun exhibitorCustomButtonDidClick(
        buttonEvent: LanneLioResult<LanneLioCustomButtonEvent>,
        from: LanneLioLinkType,
    ) {
        messageListener?.exhibitorCustomButtonDidClick(buttonEvent, from)
    }

    override fun visitedDidClick(visitedEvent: LanneLioResult<LanneLioVisitedClickEvent>, from: LanneLioLinkType) {
        messageListener?.visitedDidClick(visitedEvent, from)
    }

    override fun currentFloorDidChange(floor: LanneLioResult<LanneLioFloor>, from: LanneLioLinkType) {
        messageListener?.currentFloorDidChange(floor, from)
    }

    /**
     * Works on a copy, so defaults never enter the stored list. With no params and a provider set,
     * the result is AllowConsent(false) and DisableGps(true). The list is never empty, because
     * each default is added unless the caller supplied that key.
     */
    private fun buildParamsWithDefaults(): List<URLQueryItem> {
        val params = _additionalParams.toMutableList()

        if (params.none { it.isAllowConsent }) {
            params.add(LanneLioPlanParameter.AllowConsent(false))
        }
        if (params.none { it.isDisableGps }) {
            params.add(LanneLioPlanParameter.DisableGps(_locationProvider != null))
        }

        return params.map { it.toQueryItem() }
    }

    /**
     * Form-encodes each name and value and writes an item with a null or empty value as the bare
     * name. It appends after any existing query and keeps the fragment. A base with query a=1 and
     * fragment x, plus item k with value "v w", gives a=1&k=v+w#x.
     */
    private fun appendQueryItems(url: URL, items: List<URLQueryItem>): URL {
        val uri = url.toURI()
        val query = items.joinToString("&") { qi ->
            val name = URLEncoder.encode(qi.name, Charsets.UTF_8.name())
            val value = qi.value?.let { URLEncoder.encode(it, Charsets.UTF_8.name()) }
            if (value.isNullOrEmpty()) name else "$name=$value"
        }
        val newQuery = if (uri.rawQuery.isNullOrBlank()) query else uri.rawQuery + "&" + query
        // Rebuilt from scheme, authority and path only, so the old query and fragment are not
        // repeated.
        val base = URI(uri.scheme, uri.authority, uri.path, null, null).toString()
        val fragment = uri.rawFragment?.let { "#$it" }.orEmpty()
        return URL("$base?$newQuery$fragment")
    }

    /**
     * Runs on page-finished and acts only while Loading, so a later page-finished during
     * Initialization, Ready or Error does nothing.
     */
    private fun requestPlanReadiness() {
        if (_planStatusFlow.value !is LanneLioPlanStatus.Loading) return

        val status = LanneLioPlanStatus.Initialization
        _planStatusFlow.value = status
        preloadedPlanInfo?.updateStatus(status)

        // Asks the page to signal readiness through lanneLioMessageHandler, whose reply reaches
        // messageDidReceive.
        val js = JSQuery.PlanReadiness("lanneLioMessageHandler").value
        webView.evaluateJavascript(js, null)

        // Restarts the 60-second timer, which now checks for a stall in Initialization.
        startTimeoutTimer()
    }

    /**
     * Cancels any running timer first, so at most one timeout is pending.
     */
    private fun startTimeoutTimer(seconds: Long = 60L) {
        timeoutJob?.cancel()
        timeoutJob = presenterScope.launch {
            runTimeoutTimer(seconds)
        }
    }

    private fun startUpdatingLocation() {
        _locationProvider?.startUpdatingLocation()
    }

    private fun stopUpdatingLocation() {
        if (isLocationProviderNotGlobal) {
            _locationProvider?.stopUpdatingLocation()
        }
    }

    /**
     * Positions with a non-finite coordinate are dropped. A non-finite angle is replaced by null,
     * and the position is still sent with focus; an angle of NaN, for example, is logged and sent
     * as null.
     */
    override fun positionDidChange(newPosition: LanneLioPosition) {
        if (!newPosition.isValid()) {
            Log.w(TAG, "Received invalid position with non-finite coordinate values (Infinity or NaN): $newPosition")
            return
        }

        val sanitized = newPosition.sanitized()
        if (sanitized.angle == null && newPosition.angle != null) {
            Log.w(TAG, "Position angle contained invalid value (Infinity or NaN), replaced with null: angle=${newPosition.angle}")
        }

        selectCurrentPosition(sanitized, true)
    }

    /**
     * Sets the Error status, logs it and reports it in the background. The reason is the
     * provider's raw value followed by Error, so a raw value X gives XError; a failed report is
     * only logged.
     */
    override fun errorOccurred(error: LanneLioError, provider: LanneLioLocationProviderType) {
        _planStatusFlow.value = LanneLioPlanStatus.Error(error)

        logSdkError(TAG, error.toLogParts(id, planLink), isDebugModeEnabled)

        val reason = provider.rawValue + "Error"
        val linkTypeDescription = planLink.description
        val errorDescription = error.toString()

        val request = PlanErrorRequestModel(
            message = errorDescription,
            host = linkTypeDescription,
            errorType = reason
        )

        presenterScope.launch {
            reportPlanError(request)
        }
    }

    /**
     * Spaces are removed from expo keys, so "my expo" becomes "myexpo". A downloaded plan resolves
     * only when the repository returns a file that exists; otherwise the null leads loadPlan to
     * InvalidPlanLink.
     */
    private suspend fun getLink(): URL? {
        return when (val link = planLink) {
            is LanneLioLinkType.ExpoKey -> {
                URLProvider.getPlanUrl(
                    URLProvider.ExpoKey(link.key.replace(" ", "")),
                    isDebugModeEnabled
                )
            }
            is LanneLioLinkType.DownloadedPlanInfo -> {
                val info = link.info
                val localPath = offlinePlanRepository.getLoadedPlanPathToFile(info)
                if (localPath != null && localPath.exists()) info.assetLoaderUrl else null
            }
        }
    }

    private fun applyDebugHandlers(enabled: Boolean) {
        if (enabled) attachDebugHandlers() else detachDebugHandlers()
    }

    private fun attachDebugHandlers() {
        if (debugHandlersAttached) return
        // Each handler is exposed to JavaScript under its enum constant name.
        debugMessageHandlers.forEach { (type, handler) ->
            webView.addJavascriptInterface(handler, type.name)
        }
        debugHandlersAttached = true
    }

    private fun detachDebugHandlers() {
        if (!debugHandlersAttached) return
        // Removal failures are ignored, so the flag is reset in every case.
        debugMessageHandlers.keys.forEach { type ->
            runCatching { webView.removeJavascriptInterface(type.name) }
        }
        debugHandlersAttached = false
    }

    internal fun disposeInternal() {
        dispose()
    }

    /**
     * First stops listener delivery and location updates. Then it cancels presenterScope, which
     * also cancels the timer, any pending reload and any waiting query completions. Finally it
     * removes the attach listener and every JavaScript interface, ignoring failures.
     */
    internal fun dispose() {
        removeMessageListener()
        stopUpdatingLocation()
        _locationProvider?.lanneLioLocationProviderDelegate = null
        presenterScope.cancel()
        timeoutJob = null
        reloadJob = null

        runCatching { webView.removeOnAttachStateChangeListener(attachListener) }

        runCatching { webView.removeJavascriptInterface("lanneLioMessageHandler") }
        runCatching { webView.removeJavascriptInterface(UNIFIED_HANDLER_NAME) }
        debugMessageHandlers.keys.forEach { runCatching { webView.removeJavascriptInterface(it.name) } }
    }
}

/**
 * Applies the same rule as the suspend queries: null or blank input and any decoding error become
 * a DecodingError failure.
 */
internal inline fun <reified T> parseJsResult(raw: String?): LanneLioResult<T> {
    return try {
        if (raw.isNullOrBlank()) throw IllegalArgumentException("Input JSON string is null or blank")

        LanneLioResult.success(JsonUtils.instance.decodeFromString<T>(raw))
    } catch (e: Throwable) {
        LanneLioResult.failure(LanneLioError.DecodingError(e, e.message))
    }
}

/*
 * Provides the shared entry point that creates plan presenters. initialize(context) must run
 * first: it stores the application context and builds one OfflinePlanRepository in the cache
 * directory and one downloader over it. Both presenter factories read the repository, throw if it
 * is missing, and pass a WebView factory that reads the stored context only when a WebView is
 * actually built.
 */
package com.lannelio.fplan.api.app

import android.content.Context
import com.lannelio.fplan.api.app.model.LanneLioLinkType
import com.lannelio.fplan.api.app.model.LanneLioPlanParameter
import com.lannelio.fplan.api.downloader.LanneLioPlanDownloader
import com.lannelio.fplan.api.locationProvider.LanneLioGlobalLocationProvider
import com.lannelio.fplan.api.locationProvider.ILanneLioLocationProvider
import com.lannelio.fplan.api.preloader.LanneLioPlanPreloader
import com.lannelio.fplan.api.preloader.LanneLioPreloadedPlanInfo
import com.lannelio.fplan.network.persistence.OfflinePlanRepository
import com.lannelio.fplan.ui.ExpoFbWebViewFactory
import com.lannelio.fplan.ui.LanneLioPresenter

object LanneLioPlan {

    /**
     * Both getters return the same shared objects on every access.
     */
    val preloader get() = LanneLioPlanPreloader
    val globalLocationProvider get() = LanneLioGlobalLocationProvider

    private lateinit var appContext: Context
    private var _offlinePlanRepository: OfflinePlanRepository? = null
    private var _downloader: LanneLioPlanDownloader? = null
    /**
     * Throws IllegalStateException through error() until initialize has run.
     */
    val downloader: LanneLioPlanDownloader
        get() = _downloader ?: error("LanneLioPlan is not initialized. Call initialize(context) before using it.")

    /**
     * Each field is set only while still unset, so repeated calls do nothing and the first context
     * wins. Only applicationContext is kept, so an Activity passed in is not retained here.
     */
    fun initialize(context: Context) {
        if(!::appContext.isInitialized)
            appContext = context.applicationContext

        if(_offlinePlanRepository == null)
            _offlinePlanRepository = OfflinePlanRepository(appContext.cacheDir)

        if(_downloader == null)
            // The !! cannot fail here, because the step above has just filled the repository if it
            // was empty.
            _downloader = LanneLioPlanDownloader(_offlinePlanRepository!!)
    }

    fun createPlanPresenter(
        planLink: LanneLioLinkType,
        additionalParams: List<LanneLioPlanParameter> = emptyList(),
        locationProvider: ILanneLioLocationProvider? = globalLocationProvider,
        messageListener: ILanneLioPlanMessageListener? = null,
        isDebugModeEnabled: Boolean = false
    ): ILanneLioPlanPresenter {
        // A null repository means initialize never ran; error() then throws IllegalStateException.
        var repo = _offlinePlanRepository
        if(repo==null) error("LanneLioPlan is not initialized. Call initialize(context) before using it.")

        // The factory lambda reads appContext only when called. That is reached only after the
        // repository check, so initialize has run and appContext is set.
        return LanneLioPresenter(
            planLink,
            additionalParams,
            locationProvider,
            isDebugModeEnabled,
            messageListener,
            repo,
            webViewFactory = { link, onPageFinished, onProgressChanged, onError ->
                ExpoFbWebViewFactory.createWebView(
                    appContext,
                    link,
                    onPageFinished,
                    onProgressChanged,
                    onError
                )
            }
        )
    }

    /**
     * Works like createPlanPresenter, but also passes preloadedPlanInfo to the presenter. It is
     * internal, so only code in this module can call it.
     */
    internal fun createPreloadedPlanPresenter(
        planLink: LanneLioLinkType,
        additionalParams: List<LanneLioPlanParameter> = emptyList(),
        locationProvider: ILanneLioLocationProvider? = globalLocationProvider,
        messageListener: ILanneLioPlanMessageListener? = null,
        preloadedPlanInfo: LanneLioPreloadedPlanInfo,
        isDebugModeEnabled: Boolean = false
    ): ILanneLioPlanPresenter {
        // Uses the same initialization check as createPlanPresenter.
        var repo = _offlinePlanRepository
        if(repo==null) error("LanneLioPlan is not initialized. Call initialize(context) before using it.")

        return LanneLioPresenter(
            planLink,
            additionalParams,
            locationProvider,
            isDebugModeEnabled,
            messageListener,
            repo,
            preloadedPlanInfo,
            webViewFactory = { link, onPageFinished, onProgressChanged, onError ->
                ExpoFbWebViewFactory.createWebView(
                    appContext,
                    link,
                    onPageFinished,
                    onProgressChanged,
                    onError
                )
            }
        )
    }
}

/*
 * Exposes a native plan view to React Native. Each created view is a proxy that sits in a static
 * registry, keyed by its view id, for as long as it is attached to a window. The preloadedPlanId
 * and settings props each start a main-thread coroutine that resolves a plan presenter and hands
 * it to that proxy. A direct event table names the events the JS side can subscribe to.
 */
package com.selroza

import android.view.View
import com.lannelio.fplan.api.app.LanneLioPlan
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Backs the JS component "LannelioView"; each prop setter does its work asynchronously and logs
 * failures instead of throwing.
 */
class LannelioViewManager(private val reactContext: ReactApplicationContext) :
    SimpleViewManager<LannelioMapViewProxy>() {

    override fun getName() = "LannelioView"

    /**
     * Shared by every view this manager creates, so work for several views runs on the same
     * main-thread scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    override fun createViewInstance(reactContext: ThemedReactContext): LannelioMapViewProxy {
        val view = LannelioMapViewProxy(reactContext)

        // Registration follows window attachment, so the registry only holds a view while it is on
        // screen, keyed by the id it has at that moment.
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                LannelioMapViewProxy.registerView(v.id, view)
            }

            override fun onViewDetachedFromWindow(v: View) {
                LannelioMapViewProxy.unregisterView(v.id)

            }
        })

        return view
    }

    @ReactProp(name = "preloadedPlanId")
    fun setPreloadedPlanId(view: LannelioMapViewProxy, preloadedPlanId: String?) {
        // A null or blank id is ignored and any presenter already on the view stays.
        if (preloadedPlanId.isNullOrBlank()) return

        scope.launch {
            try {
                // A malformed id makes UUID.fromString throw IllegalArgumentException, which the
                // catch below logs.
                val preloadedPlanIdCast = UUID.fromString(preloadedPlanId)
                // If no preloaded plan has this id, or the preloader gives no presenter for it,
                // the coroutine ends without touching the view.
                val planInfo = LanneLioPlan.preloader.preloadedPlansInfo.firstOrNull { it.id == preloadedPlanIdCast } ?: return@launch
                val presenter = LanneLioPlan.preloader.getPreloadedPlanPresenter(planInfo) ?: return@launch
                view.applyPresenter(presenter)
            } catch (exception: Throwable) {
                Logger.e("Failed to set preloaded plan: $preloadedPlanId", exception)
            }
        }
    }

    @ReactProp(name = "settings")
    fun setSettings(view: LannelioMapViewProxy, map: ReadableMap?) {
        if (map == null) return

        scope.launch {
            try {
                // A map that fromSettings cannot turn into settings yields null and leaves the
                // view unchanged.
                val settings = LannelioMapViewSettings.fromSettings(map) ?: return@launch
                val currentPresenter = view.presenter
                // Only the link is compared, so resending settings with the same link but
                // different params or debug flag does not rebuild the presenter.
                if (currentPresenter?.planLink == settings.link) {
                    return@launch
                }
                val presenter = LanneLioPlan
                    .createPlanPresenter(settings.link, settings.params, isDebugModeEnabled = settings.isDebugEnabled)

                withContext(Dispatchers.Main) {
                    view.applyPresenter(presenter)
                }
            } catch (exception: Throwable) {
                Logger.e("Failed to apply settings", exception)
            }
        }
    }

    /**
     * Each event maps to a registrationName with the same string, so a JS prop such as
     * onBoothClick receives the native onBoothClick event.
     */
    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> {
        return mapOf(
            "onPlanStatus" to mapOf("registrationName" to "onPlanStatus"),
            "onBookmarkClick" to mapOf("registrationName" to "onBookmarkClick"),
            "onBoothClick" to mapOf("registrationName" to "onBoothClick"),
            "onCategoryClick" to mapOf("registrationName" to "onCategoryClick"),
            "onFloorActivated" to mapOf("registrationName" to "onFloorActivated"),
            "onCurrentPositionChanged" to mapOf("registrationName" to "onCurrentPositionChanged"),
            "onDetails" to mapOf("registrationName" to "onDetails"),
            "onDirection" to mapOf("registrationName" to "onDirection"),
            "onExhibitorCustomButtonClick" to mapOf("registrationName" to "onExhibitorCustomButtonClick"),
            "onVisitedClick" to mapOf("registrationName" to "onVisitedClick"),
        )
    }
}

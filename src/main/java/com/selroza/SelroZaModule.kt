/*
 * Exposes a floor-plan SDK to React Native JavaScript as a native module. Most `@ReactMethod`
 * entry points launch a coroutine on a main-thread scope and hand off to a top-level suspend
 * helper named after the method. The helper gets the promise when there is one and is left to
 * settle it. `getPreloadedPlansInfo`, `removePreloadedPlan`, `removeAllPreloadedPlans` and
 * `getSettings` run directly on the calling thread instead. View-specific calls identify a map
 * view by its React view tag, which `LannelioMapViewProxy.getView` turns into a view whose
 * presenter carries the plan state.
 */
package com.selroza

import com.lannelio.fplan.api.app.LanneLioPlan
import com.lannelio.fplan.api.app.model.LanneLioLinkType
import com.lannelio.fplan.api.app.model.LanneLioPlanParameter
import com.lannelio.fplan.jsInteraction.model.LanneLioFloor
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class SelroZaModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

    /**
     * `SupervisorJob` keeps one failed coroutine from cancelling the scope, so later bridge calls
     * can still launch. `Main.immediate` runs a launch inline when the caller is already on the
     * main thread and posts it to the main thread otherwise.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * JavaScript finds the module under this string, so renaming it breaks every JS-side lookup.
     */
    override fun getName() = "LannelioViewManager"

    override fun initialize() {
        super.initialize()
        // The SDK gets the application context rather than the React context, so it does not hold
        // on to a context tied to the React host.
        LanneLioPlan.initialize(reactContext.applicationContext)
    }

    //PRELOADING PLANS
    @ReactMethod
    fun preloadPlan(settings: ReadableMap, promise: Promise) {
        scope.launch {
            preloadPlanSuspend(settings, promise)
        }
    }

    @ReactMethod
    fun getPreloadedPlansInfo(promise: Promise) {
        try {
            // The list is read synchronously, so the resolved array is a snapshot taken at call
            // time.
            val plans = LanneLioPlan.preloader.preloadedPlansInfo
            val array = Arguments.createArray()
            plans.forEach { planInfo ->
                val map = Arguments.createMap().apply {
                    putString("description", planInfo.planLink.toString())
                    // The UUID is sent as a string because the bridge has no UUID type.
                    // `removePreloadedPlan` parses this exact string back.
                    putString("preloadedId", planInfo.id.toString())
                }
                array.pushMap(map)
            }
            promise.resolve(array)
        } catch (e: Exception) {
            promise.reject("GET_PRELOADED_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun removePreloadedPlan(preloadedId: String) {
        try {
            // A malformed string makes `fromString` throw `IllegalArgumentException`, which is
            // logged below. No promise is involved, so JavaScript never learns about the failure.
            val uuid = UUID.fromString(preloadedId)
            val plansInfo = LanneLioPlan.preloader.preloadedPlansInfo
            // An ID that parses but matches no preloaded plan falls through the safe call and does
            // nothing.
            plansInfo.find { it.id == uuid }?.let {
                LanneLioPlan.preloader.disposePreloadedPlan(it)
            }
        } catch (e: IllegalArgumentException) {
            Logger.e("Invalid preloaded plan ID: $preloadedId", e)
        } catch (e: Exception) {
            Logger.e("Failed to remove preloaded plan: $preloadedId", e)
        }
    }

    @ReactMethod
    fun removeAllPreloadedPlans() {
        LanneLioPlan.preloader.removeAllPreloadedPlans()
    }

    //DOWNLOAD/UNZIP --------------------------------------------------------------------------------

    @ReactMethod
    fun downloadPlan(expoKey: String, promise: Promise) {
        scope.launch {
            downloadPlanSuspend(expoKey, promise)
        }
    }

    @ReactMethod
    fun unzipPlan(resourceName: String, promise: Promise) {
        scope.launch {
            // The module's context is handed over as well as the promise, so the helper can read
            // the app's assets while unzipping.
            unzipPlanSuspend(resourceName, reactContext, promise)
        }
    }

    @ReactMethod
    fun getDownloadedPlansInfo(expoKey: String?, promise: Promise) {
        scope.launch {
            getDownloadedPlansInfoSuspend(expoKey, promise)
        }
    }

    @ReactMethod
    fun removeOldVersionsOfDownloadedPlans(expoKey: String?) {
        scope.launch {
            removeOldVersionsOfDownloadedPlansSuspend(expoKey)
        }
    }

    @ReactMethod
    fun removeDownloadedPlan(downloadedPlanInfo: ReadableMap) {
        scope.launch {removeDownloadedPlanSuspend(downloadedPlanInfo)  }
    }

    @ReactMethod
    fun removeAllDownloadedPlans() {
        scope.launch {
            removeAllDownloadedPlansSuspend()
        }
    }

    // SETTINGS/PARAMS/STATE --------------------------------------------------------------------------------

    @ReactMethod
    fun getSettings(viewTag: Int,  promise: Promise) {
        // An unknown or unmounted view tag yields null here and rejects with `NOT_FOUND`. This
        // method does not go through the coroutine scope.
        val presenter = LannelioMapViewProxy.getView(viewTag)?.presenter
        if (presenter == null) {
            promise.reject("NOT_FOUND", "Plan not found")
            return
        }

        try {
            val res = Arguments.createMap()

            // Only one key is written, so JavaScript can tell the link kind from whether `expoKey`
            // or `downloadedExpoKey` is present. Any other link subtype leaves both out.
            when (val link = presenter.planLink) {
                is LanneLioLinkType.ExpoKey -> {
                    res.putString("expoKey", link.key)
                }

                is LanneLioLinkType.DownloadedPlanInfo -> {
                    res.putString("downloadedExpoKey", link.info.expoKey)
                }
            }

            val paramsMap = Arguments.createMap()
            // Only `Raw` parameters are copied, and other parameter kinds are skipped. For
            // example, a `Raw` named `lang` with value `en` becomes `params.lang = "en"`. A
            // repeated name keeps the last value written.
            presenter.additionalParams.forEach { param ->
                if (param is LanneLioPlanParameter.Raw) {
                    paramsMap.putString(param.name, param.value)
                }
            }
            res.putMap("params", paramsMap)


            res.putBoolean("debugEnabled", presenter.isDebugModeEnabled)

            promise.resolve(res)

        } catch (e: Exception) {
            promise.reject("GET_SETTINGS_ERROR", e.message, e)
        }
    }


    @ReactMethod
    fun setParams(viewTag: Int, params: ReadableMap, isSaved: Boolean?) {
        // The presenter is looked up before launching. An unknown tag launches nothing and fails
        // silently.
        LannelioMapViewProxy.getView(viewTag)?.presenter?.let { presenter ->
            scope.launch {
                setParamsSuspend(params, presenter, isSaved)
            }
        }
    }


    @ReactMethod
    fun removeSavedParams(viewTag: Int, keys: ReadableArray) {
        LannelioMapViewProxy.getView(viewTag)?.presenter?.let { presenter ->
            scope.launch {
                removeSavedParamsSuspend(presenter, keys)
            }
        }
    }

    @ReactMethod
    fun reloadPlan(viewTag: Int, settings: ReadableMap?) {
        LannelioMapViewProxy.getView(viewTag)?.presenter?.let { presenter ->
            scope.launch {
                reloadPlanSuspend(settings, presenter)
            }
        }
    }

    //VIEW ACTIONS --------------------------------------------------------------------------------

    @ReactMethod
    fun switchView(viewTag: Int) {
        // Unlike the other calls, this uses `Dispatchers.Main` rather than `Main.immediate`, so
        // the work is always posted to the main thread and never run inline.
        scope.launch(Dispatchers.Main) { switchViewSuspend(viewTag) }
    }

    @ReactMethod
    fun zoomIn(viewTag: Int) {
        scope.launch { zoomInSuspend(viewTag) }
    }

    @ReactMethod
    fun zoomOut(viewTag: Int) {
        scope.launch { zoomOutSuspend(viewTag) }
    }

    @ReactMethod
    fun fitBounds(viewTag: Int) {
        scope.launch {
            fitBoundsSuspend(viewTag)
        }
    }

    @ReactMethod
    fun findLocation(viewTag: Int) {
        scope.launch {
            findLocationSuspend(viewTag)
        }
    }

    @ReactMethod
    fun activateFloor(viewTag: Int, floor: ReadableMap) {
        scope.launch {
            try {
                // The lookup happens inside the coroutine, on the main thread, so a missing view
                // is only logged rather than reported to JavaScript.
                val view = LannelioMapViewProxy.getView(viewTag)?.presenter

                if (view == null) {
                    Logger.e("View or presenter not found for activateFloor, tag: $viewTag", null)
                    return@launch
                }

                // Absent keys get defaults, because `getInt` and `getBoolean` are only called
                // after `hasKey`. For example, `{name: "Hall A", index: 2}` gives an empty
                // `shortName` and `description`, index 2, and both flags false.
                view.activateFloor(
                        LanneLioFloor(
                            name = floor.getString("name") ?: "",
                            shortName = floor.getString("shortName") ?: "",
                            description = floor.getString("description") ?: "",
                            index = if (floor.hasKey("index")) floor.getInt("index") else 0,
                            isActive = floor.hasKey("active") && floor.getBoolean("active"),
                            isDisabled = floor.hasKey("disabled") && floor.getBoolean("disabled")
                        )
                    )

            } catch (e: Exception) {
                // Any exception while reading the map or activating the floor stops here, and the
                // caller gets no result.
                Logger.e("Failed to activate floor", e)
            }
        }
    }


//    HIGHLIGHTING/SELECTING --------------------------------------------------------------------------------

    @ReactMethod
    fun highlightBooths(viewTag: Int, externalIds: ReadableArray) {
        scope.launch {
            // External IDs are forwarded as the raw bridge array, and the helper does the
            // conversion.
            highlightBoothsSuspend(viewTag, externalIds)
        }
    }

    @ReactMethod
    fun highlightExhibitors(viewTag: Int, externalIds: ReadableArray) {
        scope.launch {
            highlightExhibitorsSuspend(viewTag, externalIds)
        }
    }

    @ReactMethod
    fun selectBooth(viewTag: Int, nameOrExternalId: String) {
        scope.launch {
            selectBoothSuspend(viewTag, nameOrExternalId)
        }
    }

    @ReactMethod
    fun selectCategory(viewTag: Int, name: String?) {
        scope.launch {
            selectCategorySuspend(viewTag,name)
        }
    }

    @ReactMethod
    fun selectCurrentPosition(viewTag: Int,position: ReadableMap?,  focus: Boolean) {
        scope.launch {
            selectCurrentPositionSuspend(viewTag, position, focus)
        }
    }

    @ReactMethod
    fun selectExhibitor(viewTag: Int, nameOrExternalId: String) {
        scope.launch {
            selectExhibitorSuspend(viewTag, nameOrExternalId)
        }
    }


    @ReactMethod
    fun selectRoute(viewTag: Int, waypoints: ReadableArray) {
        scope.launch {
            // Waypoints are forwarded as the raw bridge array, so their element format is defined
            // by the helper.
            selectRouteSuspend(viewTag,waypoints)
        }
    }

    //OTHER ACTIONS -----------------------------------------------------------------------------

    @ReactMethod
    fun setBookmarks(viewTag: Int, bookmarks: ReadableArray) {
        scope.launch {
            // Bookmarks reach the helper unconverted. Every view action here returns nothing, so
            // failures cannot be reported to JavaScript.
            setBookmarksSuspend(viewTag, bookmarks)
        }
    }


    @ReactMethod
    fun setElementsVisibility(
        viewTag: Int,
        elementsVisibility: ReadableMap,
    ) {
        scope.launch {
            // The visibility map is forwarded as-is, and `getElementsVisibility` returns the
            // matching state through its promise.
            setElementsVisibilitySuspend(viewTag, elementsVisibility)
        }
    }

    @ReactMethod
    fun boothsList(viewTag: Int, promise: Promise) {
        scope.launch {
            // The list calls below each resolve or reject their promise inside the helper. If a
            // helper never settles it, the JavaScript promise stays pending.
            boothsListSuspend(viewTag, promise)
        }
    }

    @ReactMethod
    fun categoriesList(viewTag: Int, promise: Promise) {
        scope.launch {
            categoriesListSuspend(viewTag, promise)
        }
    }

    @ReactMethod
    fun exhibitorsList(viewTag: Int, promise: Promise) {
        scope.launch {
            exhibitorsListSuspend(viewTag, promise)
        }
    }

    @ReactMethod
    fun getElementsVisibility(viewTag: Int, promise: Promise) {
        scope.launch {
            getElementsVisibilitySuspend(viewTag, promise)
        }
    }

    @ReactMethod
    fun getFloors(viewTag: Int, promise: Promise) {
        scope.launch {
            getFloorsSuspend(viewTag, promise)
        }
    }

    @ReactMethod
    fun getOptimizedRoutes(viewTag: Int, waypoints: ReadableArray, promise: Promise) {
        scope.launch {
            // The helper takes the promise before the waypoints, the reverse of this method's own
            // order, so keep the argument order when changing either signature.
            getOptimizedRoutesSuspend(viewTag, promise, waypoints)
        }
    }

    @ReactMethod
    fun searchText(viewTag: Int, text: String, promise: Promise) {
        scope.launch {
            // Here too the promise comes before the search text in the helper's parameters.
            searchTextSuspend(viewTag, promise, text)

        }
    }


}

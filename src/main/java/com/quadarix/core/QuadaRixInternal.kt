/*
 * Coordinates the SDK's lifecycle. It stores the API key, auth token and a weak application
 * context, and drives loading, synchronisation and teardown through a QuadaRixLoader, a
 * LocationService and a DisplayRuleManager. A load call validates the key, resolves the gateway
 * and initialises solution data, then moves the state to NO_DATA_SYNCHRONIZED, which can start a
 * content sync. Once location data and display rules are ready, the state becomes READY and the
 * ready listeners, sync listeners and map controls are notified. Listener lists for state, sync,
 * positions, locations and venue status are kept here and fired as data arrives.
 * onApplicationTerminate tears services and caches down, and destroy can replay a load that was
 * requested during teardown.
 */
package com.quadarix.core

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.text.TextUtils
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.security.ProviderInstaller
import com.quadarix.core.errors.MIError
import com.quadarix.core.errors.MIErrorEnum
import com.quadarix.core.errors.QuadaRixException
import com.quadarix.core.models.MPGeoCodeResult
import com.quadarix.core.models.MPLatLng
import com.quadarix.core.models.MPMapStyle
import com.quadarix.livedata.LiveDataManager
import com.quadarix.log.enums.Event
import com.quadarix.log.enums.LogDomain
import com.quadarix.log.model.LogEvent
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Collections
import java.util.HashSet
import java.util.LinkedHashSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Its fields are touched from the main, data, sync and background threads. State writes go through
 * stateLock, the terminating flag and state-listener list through the instance monitor, venue
 * listeners through venueStatusLock, and ready listeners through the monitor of their synchronized
 * list.
 */
internal class QuadaRixInternal {
    private var imageProvider: MPImageProvider? = null
    private var memoryManager: MemoryManager? = null
    /**
     * Set once continueSynchronizeContent has handed a sync to the loader, and checked by
     * onDataSetCacheSynced. A data-set cache sync event therefore starts a data sync only while
     * none has been started in this instance.
     */
    private var dataSynced: Boolean = false
    private var authToken: String? = null
    /**
     * Holds a load call that arrived while destroy() was tearing down. destroy() runs it once
     * teardown is done. A second load during the same teardown overwrites the first, so only the
     * last one is replayed.
     */
    private var pendingLoad: Runnable? = null
    private var destroying = false

    private var apiKey: String? = null
    private var readyListener: OnQuadaRixReadyListener? = null
    private var internalReadyListener: OnQuadaRixReadyListener? = null
    private var pendingStateListener: OnInternalStateChangedListener? = null
    /**
     * A null value means no venue selection. A venue-specific load or addVenuesToSync sets it,
     * keeping insertion order. removeVenuesFromSync sets it back to null when it empties the set.
     * It is passed to the location service and to the data-set cache, so it decides which venues
     * are loaded.
     */
    private var syncedVenueIds: MutableSet<String>? = null
    private var specificVenueLoaded: Boolean = false

    /**
     * Set by the will-change listener and cleared by the did-change listener. While it is true,
     * external synchronizeContent calls are parked in syncResultListener instead of starting a
     * sync.
     */
    private var languageChanging: Boolean = false

    /**
     * Holds at most one deferred external synchronizeContent call. A later call during the same
     * language change replaces the earlier one.
     */
    private var syncResultListener: OnResultReadyListener? = null

    private var currentDataSetCache: MPDataSetCache? = null
    /**
     * Holds the sync listener given while the gateway is still being resolved.
     * InternalStateChangedListener passes it to continueSynchronizeContent when the state reaches
     * NO_DATA_SYNCHRONIZED.
     */
    private var syncReadyListener: OnSyncDataReadyListener? = null
    /**
     * One-shot listener. onAllDataReady calls it on a background thread and then sets it to null.
     */
    private var venueBuildingReadyListener: OnSyncDataReadyListener? = null

    /**
     * Created by createDefaultQueryAndFilter during iInitialize. getLocationsOverlappingRect
     * dereferences defaultQuery with !!, so it expects initialisation to have run, and it
     * overwrites defaultFilter on every call.
     */
    private var defaultQuery: MPQuery? = null
    private var defaultFilter: MPFilter? = null
    private var locationsObserver: MPLocationsObserver? = null
    private var positionProvider: MPPositionProvider? = null

    private var applicationContextReference: WeakReference<Context>? = null

    private var displayRuleManager: DisplayRuleManager? = null

    /**
     * Bit set built from the FLAG_ constants in the companion object; each flag occupies its own
     * bit.
     */
    private val stateFlags: StateFlags = StateFlags()

    /**
     * onApplicationTerminate sets this to null; loadLocationData, getLocationsAsync and
     * setupLocationService create a new service when it is missing.
     */
    private var locationService: LocationService? = LocationService()

    private val willChangeListener: OnLanguageWillChangeListener = InternalLanguageWillChangeListener()
    private val didChangeListener: OnLanguageDidChangeListener = InternalLanguageDidChangeListener()

    /**
     * synchronizeContent registers this listener again while the gateway is resolving;
     * clearOnInternalStateChangedListener drops it for good.
     */
    private var stateListener: OnInternalStateChangedListener? = InternalStateChangedListener()

    private val stateListeners: MutableList<OnInternalStateChangedListener> = ArrayList(2)

    private val syncReadyListeners: MutableList<OnSyncDataReadyListener> = ArrayList(2)

    private val positionListeners: MutableList<OnPositionUpdateListener> = ArrayList(2)

    private val locationsUpdatedListeners: MutableList<LocationsUpdatedListener> = ArrayList(2)

    /**
     * Kept as one stored instance so that onApplicationTerminate removes the same object that
     * iInitialize registered with the cache manager.
     */
    private val dataSetCacheSyncListener: MPDataSetCacheSyncListener =
        MPDataSetCacheSyncListener { dataSetCache, syncType -> onDataSetCacheSynced(dataSetCache, syncType) }

    @Volatile
    private var state: QuadaRixState = QuadaRixState.NOT_INITIALIZED

    private val locationSourceStatusListeners: MutableList<MPLocationSourceOnStatusChangedListener> = ArrayList(2)

    private val mapControls: MutableList<MapControl> = ArrayList(1)

    /**
     * Replaced with a fresh loader on each validateAndInitialize, so callbacks bound to an older
     * loader do not feed data into the new session.
     */
    private var dataLoader = QuadaRixLoader(this)
    private val venueStatusLock = Any()
    private val venueStatusListeners: MutableList<MPVenueStatusListener> = ArrayList(2)
    /**
     * The wrapper synchronises single calls only, so iteration in invokeOnQuadaRixReadyListeners
     * also holds this list's monitor, as do add and remove.
     */
    private val quadaRixReadyListeners: MutableList<OnQuadaRixReadyListener> = Collections.synchronizedList(ArrayList(2))
    private val stateLock = Any()

    /**
     * Does nothing when no context is available or the instance is terminating. If the service has
     * no location sources yet, it sets up the default source and reports the outcome on a
     * background thread. Otherwise it asks the existing sources to reload on the data thread and
     * passes the result straight to the listener.
     */
    fun loadLocationData(resultReadyListener: OnResultReadyListener) {
        if (getApplicationContext() != null && !isTerminating) {
            if (locationService == null) {
                locationService = LocationService()
            }
            val service = locationService
            if (service != null && !service.hasLocationSources()) {
                // Null sources select the default QuadaRix source in onLocationSourcesSet.
                // Readiness then arrives through InternalLocationsObserver once that source
                // reports AVAILABLE or UNAVAILABLE.
                setupLocationService(null) { error ->
                    ThreadManager.runInBackground {
                        // Checked again when the callback runs, because termination can begin
                        // while the sources are loading.
                        if (!isTerminating) {
                            resultReadyListener.onResultReady(error)
                        }
                    }
                }
                return
            }
            ThreadManager.runOnDataThread {
                locationService?.reloadLocations(true) { error -> resultReadyListener.onResultReady(error) }
            }
        }
    }

    /**
     * Sets the engine authToken, which is used for Authorized engine requests.
     * Empty tokens are ignored.
     *
     * @param authToken
     */
    fun setAuthToken(authToken: String) {
        if (authToken.isNotEmpty()) {
            this.authToken = authToken
        }
    }

    /**
     * Set application context.
     *
     * @param context Application context to use.
     */
    fun setContext(context: Context) {
        // Held weakly so this object does not keep the context alive; getApplicationContext
        // returns null once the context has been collected.
        applicationContextReference = WeakReference(context)
    }

    fun setAsTerminating() {
        synchronized(this) {
            stateFlags.set(FLAG_TERMINATING)
        }
    }

    /**
     * Read under the same monitor that setAsTerminating writes under. validateAndInitialize clears
     * the flag, so a new load after termination starts out non-terminating.
     */
    val isTerminating: Boolean
        get() {
            synchronized(this) {
                return stateFlags.isSet(FLAG_TERMINATING)
            }
        }

    fun getState(): QuadaRixState {
        return state
    }

    fun getApplicationContext(): Context? {
        return applicationContextReference?.get()
    }

    fun getApplicationContextReference(): WeakReference<Context>? {
        return applicationContextReference
    }

    /**
     * Load QuadaRix with a given API key for an existing solution.
     *
     * @param applicationContext          Application context.
     * @param apiKey                      QuadaRix API key
     * @param onQuadaRixReadyListener  Call-back handler for result may be null.
     */
    fun load(applicationContext: Context, apiKey: String, onQuadaRixReadyListener: OnQuadaRixReadyListener?) {
        // Accepts only an Application context and throws for any other kind. During destroy() the
        // call is stored with the same arguments and replayed after teardown. Otherwise it sets
        // INITIALIZING, stores the key in lower case, registers the optional listener, and hands
        // validation and initialisation to ThreadManager.runOnMainThread.
        if (applicationContext is Application) {
            if (destroying) {
                pendingLoad = Runnable {
                    load(applicationContext, apiKey, onQuadaRixReadyListener)
                }
                return
            }
            applicationContextReference = WeakReference(applicationContext)
            Logger.getInstance()
            setState(QuadaRixState.INITIALIZING, null)
            iSetAPIKey(apiKey)
            if (onQuadaRixReadyListener != null) {
                addOnQuadaRixReadyListener(onQuadaRixReadyListener)
            }
            ThreadManager.getInstance()
            ThreadManager.runOnMainThread {
                validateAndInitialize(applicationContext, apiKey)
            }
        }
        else {
            throw QuadaRixException("Provided context was not an application context!")
        }
    }

    /**
     * Load QuadaRix with a given API key for an existing solution, only syncing the given venues.
     *
     * @param applicationContext          Application context.
     * @param apiKey                      QuadaRix API key
     * @param venueIds                    Venues to sync.
     * @param onQuadaRixReadyListener  Call-back handler for result may be null.
     */
    fun load(applicationContext: Context, apiKey: String, venueIds: List<String>, onQuadaRixReadyListener: OnQuadaRixReadyListener?) {
        // Same as the full load, but it also marks the session as venue-specific and replaces the
        // venue selection with the given ids. LinkedHashSet keeps their order and drops repeats,
        // for example ["a","b","a"] becomes {a,b}. An empty list leaves a non-null, empty
        // selection.
        if (applicationContext is Application) {
            if (destroying) {
                pendingLoad = Runnable {
                    load(applicationContext, apiKey, venueIds, onQuadaRixReadyListener)
                }
                return
            }
            applicationContextReference = WeakReference(applicationContext)
            specificVenueLoaded = true
            syncedVenueIds = LinkedHashSet(venueIds)
            setState(QuadaRixState.INITIALIZING, null)
            iSetAPIKey(apiKey)
            if (onQuadaRixReadyListener != null) {
                addOnQuadaRixReadyListener(onQuadaRixReadyListener)
            }
            ThreadManager.getInstance()
            ThreadManager.runOnMainThread {
                validateAndInitialize(applicationContext, apiKey)
            }
        }
        else {
            throw QuadaRixException("Provided context was not an application context!")
        }
    }

    /**
     * Enum comparison uses declaration order, so every QuadaRixState declared after
     * NOT_INITIALIZED counts as initialised.
     */
    fun iIsInitialized(): Boolean {
        return state > QuadaRixState.NOT_INITIALIZED
    }

    /**
     * The destroying flag makes any load called during teardown, including one from a callback, go
     * to pendingLoad. pendingLoad is read and cleared before it runs, so a replayed load that is
     * deferred again is not lost or repeated.
     */
    fun destroy() {
        destroying = true
        onApplicationTerminate()
        destroying = false
        val load = pendingLoad
        pendingLoad = null
        load?.run()
    }

    /**
     * Advice QuadaRix that the application is being terminated
     */
    fun onApplicationTerminate() {
        MPDebugLog.LogI(this.TAG, "EXTERNAL EVENT - iOnApplicationTerminate - ( BEGIN )")

        // Assigned directly rather than through setState, so no state listener, map control or
        // sync trigger sees this change.
        state = QuadaRixState.NOT_INITIALIZED

        // Clears the sync, locations-updated and position listeners before the services go down,
        // so the teardown steps below find none of those lists to notify.
        resetListeners()

        // Makes sure that subsequent async callbacks from the data loader are ignored
        setAsTerminating()

        // Terminates the loader's data providers, then the location service, and sets the field to
        // null; later calls create a fresh service.
        terminateLocationService()
        removePositionProvider()
        destroyMapControls()
        dataLoader.destroy()

        ThreadManager.runOnSyncThread {
            GatewayClient.reset()
        }

        imageProvider?.terminate()

        // Forced, so the state check inside clearCachedData is skipped. The clear also empties the
        // image provider cache and the data provider caches.
        if (isInitialized()) {
            clearCachedData(true)
        }

        locationsObserver = null

        LanguageManager.destroy()

        // Unregisters the MemoryManager that iInitialize registered. This is skipped if the
        // context has already been collected.
        applicationContextReference?.get()?.let {
            // Unregister MemoryManager
            it.unregisterComponentCallbacks(memoryManager)
        }

        val mapControl = getActiveMapControlInstance()
        if (mapControl != null) {
            ThreadManager.runOnMainThread {
                mapControl.onDestroy()
            }
        }

        displayRuleManager = null

        ResourceCache.clear()
        // Icons still downloading are cancelled below; the next load fetches them again.
        IconCache.reset()
        ObjectPools.release()

        MPDebugLog.LogI(this.TAG, "EXTERNAL EVENT - iOnApplicationTerminate - ( END )")
        ThreadManager.getInstance().shutdown()

        // getInstance is called only after the manager has been initialised, and only then is the
        // listener removed.
        if (MPDataSetCacheManager.isInitialized()) {
            MPDataSetCacheManager.getInstance().removeMPDataSetCacheSyncListener(dataSetCacheSyncListener)
        }
        // Clears the routing graph and route elements that onAllDataReady and the venue methods
        // hand to MPDirectionsService.
        MPDirectionsService.setGraphData(null as GraphCollection?)
        MPDirectionsService.setRouteElementData(null as RouteElementCollection?)
    }

    /**
     * Synchronize (download) available content based on the current content language.
     *
     * @param onSyncDataReadyListener
     */
    fun synchronizeContent(onSyncDataReadyListener: OnSyncDataReadyListener?): Boolean {
        // Returns false without side effects when the SDK guard reports it is not initialised.
        // Otherwise it runs as an external call, which reloads solution data before syncing.
        if (!SdkGuard.isInitialized()) {
            return false
        }

        MPDebugLog.LogI(this.TAG, "synchronizeContent()")
        return synchronizeContent(false, onSyncDataReadyListener)
    }

    /**
     * The first registered control counts as the active one; the others only receive broadcasts.
     */
    fun getActiveMapControlInstance(): MapControl? {
        return if (mapControls.isNotEmpty()) mapControls[0] else null
    }

    /**
     * The list is an ArrayList, so the same control can be registered more than once, and each
     * registration receives broadcasts.
     */
    fun registerMapControlInstance(mapControlInstance: MapControl): Boolean {
        if (!mapControls.add(mapControlInstance)) {
            return false
        }
        return true
    }

    /**
     * Removes one occurrence of the control.
     */
    fun unregisterMapControlInstance(mapControlInstance: MapControl) {
        if (mapControls.isEmpty()) {
            return
        }
        mapControls.remove(mapControlInstance)
    }

    /************************************************************************************
     * Terminations
     */
    private fun terminateLocationService() {
        dataLoader.terminateDataProviders()
        if (locationService != null) {
            locationService?.terminate()
            locationService = null
        }
    }

    private fun destroyMapControls() {
        if (mapControls.isNotEmpty()) {
            // Iterates over a copy, so a control that unregisters itself from onDestroy does not
            // change the list being looped over.
            val controlsToDestroy = ArrayList(mapControls)
            for (mapControlInstance in controlsToDestroy) {
                mapControlInstance.onDestroy()
            }
        }
        MapControl.clearStaticReferences()
    }

    private fun removePositionProvider() {
        setPositionProvider(null)
    }

    /**
     * Returns the QuadaRix generated appConfig
     *
     * @return the MPAppConfig object associated with this QuadaRix API key
     */
    fun getAppConfig(): MPAppConfig? {
        // Like the other collection getters below, this returns null until the SDK guard reports
        // initialisation and after termination has begun.
        return if (SdkGuard.isInitialized() && !isTerminating) {
            dataLoader.getAppConfig()
        } else {
            null
        }
    }

    /**
     * Solution level auth token
     */
    fun getAuthToken(): String? {
        return authToken
    }

    /**
     * Fetches the gateway for the given key. On success it passes the current gateway's auth
     * details; on any error it passes null, so the listener cannot tell an error from missing
     * details.
     */
    fun getAuthenticationDetails(apiKey: String, onAuthDetailsReadyListener: OnAuthDetailsReadyListener) {
        GatewayClient.fetchGateway(apiKey) { error ->
            if (error == null) {
                onAuthDetailsReadyListener.onAuthDetailsReady(GatewayClient.getCurrent().getAuthDetails())
            } else {
                onAuthDetailsReadyListener.onAuthDetailsReady(null)
            }
        }
    }

    /**
     * @return a list of the available languages for the solution.
     */
    fun getAvailableLanguages(): List<String>? {
        return LanguageManager.getInstance().getAvailableLanguages()
    }

    /**
     * Returns the default language to be used when no language has been explicitly defined.
     *
     * @return the BCP-47 compliant tag for the language
     */
    fun getDefaultLanguage(): String? {
        return LanguageManager.getInstance().getDefaultLanguage()
    }

    fun getLanguage(): String {
        return LanguageManager.getInstance().currentLanguage
    }

    /**
     * Returns the LocationService that this QuadaRix instance relies upon for fetching
     * locations and updating status-information on them
     *
     * @return the LocationService instance driving the current QuadaRix instance
     */
    fun getLocationService(): LocationService {
        // The fallback service is not stored, so each call made while none exists returns a new,
        // unconfigured instance.
        return locationService ?: LocationService()
    }

    /**
     * Return QuadaRix venues.
     *
     * @return Venue collection.
     */
    fun getVenues(): MPVenueCollection? {
        return if (SdkGuard.isInitialized() && !isTerminating) {
            dataLoader.getVenues()
        } else {
            null
        }
    }

    /**
     * Return QuadaRix buildings.
     *
     * @return Building collection.
     */
    fun getBuildings(): MPBuildingCollection? {
        return if (SdkGuard.isInitialized() && !isTerminating) {
            dataLoader.getBuildings()
        } else {
            null
        }
    }

    /**
     * Return QuadaRix solution.
     *
     * @return Solution.
     */
    fun getSolution(): MPSolution? {
        return if (SdkGuard.isInitialized() && !isTerminating) {
            dataLoader.getSolution()
        } else {
            null
        }
    }

    /**
     * Return the data set for the current API key.
     */
    fun getDataSet(): MPDataSet? {
        return if (SdkGuard.isInitialized() && !isTerminating) {
            // Looks up the data set by the API key alone, with no language suffix, unlike
            // resolveCurrentDataKey.
            dataLoader.getDataSet(resolveCurrentDataKeyNoLang())
        } else {
            null
        }
    }

    /**
     * Return QuadaRix categories.
     *
     * @return Category collection.
     */
    fun getCategories(): MPCategoryCollection? {
        return if (SdkGuard.isInitialized() && !isTerminating) {
            dataLoader.getCategories()
        } else {
            null
        }
    }

    /**
     * Return QuadaRix user roles.
     *
     * @return User role collection.
     */
    fun getUserRoles(): MPUserRoleCollection? {
        return if (SdkGuard.isInitialized() && !isTerminating) {
            dataLoader.getUserRoles()
        } else {
            null
        }
    }

    fun getAppliedUserRoles(): List<MPUserRole>? {
        return UserRolesManager.getInstance().getUserRoles()
    }

    /**
     * Apply user roles to limit content availability.
     *
     * @param userRoles List of user roles to apply.
     */
    fun applyUserRoles(userRoles: List<MPUserRole>?) {
        // Works only with online access. The roles are stored first. If no sync is running and no
        // roles sync is active, it requires READY (otherwise it throws), moves to
        // APPUSERROLES_SYNCHRONIZING without notifying listeners, and on a worker thread deselects
        // the map location and refreshes the sources. READY is set again here only if the service
        // is not still loading.
        if (!QuadaRix.hasOnlineAccess()) {
            MPDebugLog.LogE(this.TAG, "applyUserRoles is not available offline.")
            return
        }

        // The user roles are always stored first, so they are ready when the next sync happens
        UserRolesManager.getInstance().setUserRoles(userRoles)

        if (!isSynchronizingContent()) {
            val currentState = state
            if (currentState !== QuadaRixState.APPUSERROLES_SYNCHRONIZING) {
                if (state !== QuadaRixState.READY) {
                    throw QuadaRixException("QuadaRix is not ready yet. Use the onReadyListener on the QuadaRix to see and apply the user roles")
                }
                // notifyStateChanged is false, so state listeners and map controls do not see this
                // state. The non-READY branch of setState takes no action for it.
                setState(QuadaRixState.APPUSERROLES_SYNCHRONIZING, null, false)

                ThreadManager.runOnWorkerThread {
                    val activeMapControl = getActiveMapControlInstance()
                    if (activeMapControl != null) {
                        ThreadManager.runOnMainThread {
                            activeMapControl.deSelectLocation()
                        }
                    }
                    val service = locationService
                    // The sources load again with the roles, through a new sync.
                    service?.getLocationDataManager()?.refreshSources()
                    if (service != null && !service.isLoading()) {
                        setState(QuadaRixState.READY, null, false)
                    }
                }
                return
            }
        }
        // Reached during DATA_SYNCHRONIZING or APPUSERROLES_SYNCHRONIZING, both of which count as
        // sync started. For example, a call during DATA_SYNCHRONIZING registers a sync-done
        // listener; after the sync the state is READY, and the repeated call starts a roles sync.
        if (hasSynchronizeContentBeenCalled()) {
            // Apply the roles again once the running sync is done
            QuadaRix.addOnSyncDoneListener { _ ->
                applyUserRoles(userRoles)
            }
        }
    }

    fun getDerivedWalls(): DerivedDataCollection? {
        return if (SdkGuard.isInitialized() && !isTerminating) {
            dataLoader.getDerivedWalls()
        } else {
            null
        }
    }

    fun getDerivedFloorplans(): DerivedDataCollection? {
        return if (SdkGuard.isInitialized() && !isTerminating) {
            dataLoader.getDerivedFloorplans()
        } else {
            null
        }
    }

    fun getDerivedExtrusions(): DerivedDataCollection? {
        return if (SdkGuard.isInitialized() && !isTerminating) {
            dataLoader.getDerivedExtrusions()
        } else {
            null
        }
    }

    fun getGraphs(): GraphCollection? {
        return if (SdkGuard.isInitialized() && !isTerminating) {
            dataLoader.getGraphs()
        } else {
            null
        }
    }

    /**
     * @return the {@link MPMapStyle} made available in the solution
     */
    fun getMapStyles(): List<MPMapStyle> {
        // Returns the map styles of the default venue once the state is READY. Otherwise it
        // returns a new, empty, mutable list.
        if (isReady()) {
            val venueCollection: MPVenueCollection? = getVenues()

            if (venueCollection != null && venueCollection.getDefaultVenue() != null) {
                return venueCollection.getDefaultVenue()!!.getMapStyles()
            }
        }
        return ArrayList(1)
    }

    fun getImageProvider(): MPImageProviderInterface {
        // Before initialisation it returns a stub whose clearCache does nothing. After that, it
        // creates the provider on first use and reuses it; iInitialize replaces it with a new one.
        if (!SdkGuard.isInitialized()) {
            return object : MPImageProviderInterface {
                override fun clearCache() {}
            }
        }
        var provider = imageProvider
        if (provider == null) {
            provider = MPImageProvider()
            imageProvider = provider
        }
        return provider
    }

    fun getMemoryManager(): MemoryManager? {
        return memoryManager
    }

    /**
     * @return The currently used position provider for blue dot support
     */
    fun getPositionProvider(): MPPositionProvider? {
        return if (SdkGuard.isInitialized()) {
            positionProvider
        } else {
            null
        }
    }

    /**
     * Sets the position provider to be used for the blue dot showing current location
     *
     * @param positionProvider the provider, or null to remove the current one
     */
    fun setPositionProvider(positionProvider: MPPositionProvider?) {
        // Detaches every position listener from the old provider first. With a new provider, it
        // attaches them again, replays the latest position and sets the flag. With null, the
        // second updatePositioning returns at once because there is no provider left, and the flag
        // is cleared.
        if (!SdkGuard.checkInitialized { MPDebugLog.LogW(this.TAG, "setPositionProvider: QuadaRix not initialized") }) {
            return
        }
        updatePositioning(false)
        this.positionProvider = positionProvider
        if (positionProvider != null) {
            updatePositioning(true)
            stateFlags.set(FLAG_POSITION_PROVIDER_SET)
            return
        }
        updatePositioning(false)
        stateFlags.clear(FLAG_POSITION_PROVIDER_SET)
    }

    /**
     * Adds a listener that gets notified every time the blue dot gets moved
     *
     * @param onPositionUpdateListener
     */
    fun addOnPositionUpdateListener(onPositionUpdateListener: OnPositionUpdateListener) {
        // Remove-then-add keeps each listener once and moves it to the end of the list. Every
        // listener is then re-attached. For example, with [A] and adding B, the list becomes
        // [A,B], and both get the latest known position if the provider has one.
        positionListeners.remove(onPositionUpdateListener)
        positionListeners.add(onPositionUpdateListener)
        updatePositioning(true)
    }

    /**
     * Removes a listener for position updates
     *
     * @param onPositionUpdateListener
     */
    fun removeOnPositionUpdateListener(onPositionUpdateListener: OnPositionUpdateListener?) {
        positionListeners.remove(onPositionUpdateListener)

        // A null listener only goes through the list removal, which finds nothing.
        if (onPositionUpdateListener != null) {
            positionProvider?.removeOnPositionUpdateListener(onPositionUpdateListener)
        }
    }

    /**
     * Does nothing when no provider is set. Each listener is removed from the provider before it
     * is added again, so it is never registered twice. With false the loop only detaches.
     */
    private fun updatePositioning(doPositioning: Boolean) {
        val provider = positionProvider ?: return

        for (listener in positionListeners) {
            provider.removeOnPositionUpdateListener(listener)
            if (!doPositioning) continue
            provider.addOnPositionUpdateListener(listener)

            // check if we have a previous location that new subscribers can make use of already
            if (provider.getLatestPosition() != null) {
                val lastLoc = provider.getLatestPosition() ?: return
                listener.onPositionUpdate(lastLoc)
            }
        }
    }

    /**
     * Listener to be notified of when location-data availability changes for the locations that are managed by QuadaRix.
     *
     * @param locationsUpdatedListener
     */
    fun addLocationsUpdatedListener(locationsUpdatedListener: LocationsUpdatedListener) {
        // Remove-then-add keeps a single registration per listener.
        locationsUpdatedListeners.remove(locationsUpdatedListener)
        locationsUpdatedListeners.add(locationsUpdatedListener)
    }

    fun removeLocationsUpdatedListener(locationsUpdatedListener: LocationsUpdatedListener?) {
        locationsUpdatedListeners.remove(locationsUpdatedListener)
    }

    /**
     * Synchronised on the instance monitor, the same lock used by isTerminating and the
     * state-listener add and remove. Listener callbacks run while that lock is held.
     */
    @Synchronized
    fun invokeLocationsUpdated(locations: List<MPLocation>, sourceId: Int) {
        for (listener in locationsUpdatedListeners) {
            listener.onLocationsUpdated(locations, sourceId)
        }
    }

    @Synchronized
    fun invokeLocationsRemoved(locations: List<MPLocation>, sourceId: Int) {
        for (listener in locationsUpdatedListeners) {
            listener.onLocationsRemoved(locations, sourceId)
        }
    }

    /**
     * A status change goes both to the locations-updated listeners and to the separate
     * source-status listeners.
     */
    @Synchronized
    fun invokeLocationsStatusChanged(status: MPLocationSourceStatus, sourceId: Int) {
        for (listener in locationsUpdatedListeners) {
            listener.onStatusChanged(status, sourceId)
        }
        for (listener in locationSourceStatusListeners) {
            listener.onStatusChanged(status, sourceId)
        }
    }

    /**
     * Replaces the whole source set. When not initialised, it reports SDK_NOT_INITIALIZED to the
     * listener, if there is one.
     */
    fun setLocationSources(locationSources: List<MPLocationSource>, onResultReadyListener: OnResultReadyListener?) {
        if (SdkGuard.isInitialized()) {
            setSources(locationSources, onResultReadyListener)
        } else {
            onResultReadyListener?.onResultReady(MIError(MIErrorEnum.SDK_NOT_INITIALIZED))
        }
    }

    /**
     * Merges the new sources into the current ones by equality. If the count does not change,
     * nothing is applied and NO SOURCES CHANGED is reported. For example, current [A,B] plus [B]
     * gives size 2, which is an error; plus [C] gives size 3, which is applied.
     */
    fun addLocationSources(locationSources: List<MPLocationSource>, onResultReadyListener: OnResultReadyListener?) {
        if (!SdkGuard.isInitialized()) {
            onResultReadyListener?.onResultReady(MIError(MIErrorEnum.SDK_NOT_INITIALIZED))
            return
        }
        if (locationSources.isEmpty()) {
            onResultReadyListener?.onResultReady(MIError(MIErrorEnum.UNKNOWN_ERROR, "NO SOURCES GIVEN"))
            return
        }
        val oldSourceList = locationService?.getLocationSources()
        val sources: MutableSet<MPLocationSource> = if (oldSourceList != null) {
            HashSet(oldSourceList)
        } else {
            LinkedHashSet()
        }
        sources.addAll(locationSources)

        val sourcesList: List<MPLocationSource> = ArrayList(sources)
        if (oldSourceList != null && sourcesList.size == oldSourceList.size) {
            onResultReadyListener?.onResultReady(MIError(MIErrorEnum.UNKNOWN_ERROR, "NO SOURCES CHANGED"))
            return
        }
        setSources(sourcesList, onResultReadyListener)
    }

    /**
     * Removes every given source from a copy of the current list. An unchanged count reports NO
     * SOURCES CHANGED. For example, [A,B] minus [C] stays at 2, which is an error; [A,B] minus [B]
     * gives [A], which is applied.
     */
    fun removeLocationSources(locationSources: List<MPLocationSource>, onResultReadyListener: OnResultReadyListener?) {
        if (!SdkGuard.isInitialized()) {
            onResultReadyListener?.onResultReady(MIError(MIErrorEnum.SDK_NOT_INITIALIZED))
            return
        }
        if (locationSources.isEmpty()) {
            onResultReadyListener?.onResultReady(MIError(MIErrorEnum.UNKNOWN_ERROR, "NO SOURCES GIVEN"))
            return
        }
        val oldSourceList = locationService?.getLocationSources()
        val sources: MutableList<MPLocationSource> = if (oldSourceList != null) {
            ArrayList(oldSourceList)
        } else {
            ArrayList()
        }
        sources.removeAll(locationSources.toSet())

        if (oldSourceList != null && sources.size == oldSourceList.size) {
            onResultReadyListener?.onResultReady(MIError(MIErrorEnum.UNKNOWN_ERROR, "NO SOURCES CHANGED"))
            return
        }
        setSources(sources, onResultReadyListener)
    }

    fun getQuadaRixLocationSource(): MPLocationSource? {
        if (!SdkGuard.isInitialized()) {
            return null
        }
        // In developer mode, a call before initialisation is raised as an exception instead of
        // returning quietly.
        if (MPDebugLog.isDeveloperMode() && state === QuadaRixState.NOT_INITIALIZED) {
            throw QuadaRixException(MPDebugLog.sGeneralTag + this.TAG + ".getQuadaRixLocationSource(): " + "Must be called AFTER calling QuadaRix.initialize()")
        }

        return locationService?.getQuadaRixLocationSource()
    }

    fun getQuadaRixVenueLocationSources(): List<MPLocationSource> {
        if (!SdkGuard.isInitialized()) {
            return ArrayList()
        }
        if (MPDebugLog.isDeveloperMode() && state === QuadaRixState.NOT_INITIALIZED) {
            throw QuadaRixException("MI_SDK_" + this.TAG + ".getQuadaRixLocationSource(): " + "Must be called AFTER calling QuadaRix.initialize()")
        }
        // Passes the venue selection, which is null when the whole solution is synced.
        return locationService?.getQuadaRixVenueLocationSources(syncedVenueIds) ?: emptyList()
    }

    fun addLocationSourceOnStatusChangedListener(listener: MPLocationSourceOnStatusChangedListener?) {
        if (listener != null && SdkGuard.isInitialized()) {
            locationSourceStatusListeners.remove(listener)
            locationSourceStatusListeners.add(listener)
        }
    }

    fun removeLocationSourceOnStatusChangedListener(listener: MPLocationSourceOnStatusChangedListener?) {
        if (listener == null) {
            return
        }
        locationSourceStatusListeners.remove(listener)
    }

    /**
     * Records whether the caller is on the main thread, so the result can later be delivered on
     * the main thread or on a background thread. While initialisation is still pending, the
     * request waits in pendingStateListener for the next state change.
     */
    private fun setSources(locationSources: List<MPLocationSource>, onResultReadyListener: OnResultReadyListener?) {
        val wasInvokedFromUIThread = ThreadManager.isMainThread()
        if (isWaitingForInitialization()) {
            // Postpone until QuadaRix has finished initializing
            val listener = OnInternalStateChangedListener { newState ->
                onQuadaRixStateChanged(newState, wasInvokedFromUIThread, locationSources, onResultReadyListener)
            }
            pendingStateListener = listener
            addOnInternalStateChangedListener(listener)
            return
        }
        iAddLocationSources(wasInvokedFromUIThread, locationSources, onResultReadyListener)
    }

    private fun onQuadaRixStateChanged(newState: QuadaRixState, wasInvokedFromUIThread: Boolean, locationSources: List<MPLocationSource>, onResultReadyListener: OnResultReadyListener?) {
        val listener = pendingStateListener
        if (listener != null) {
            removeOnInternalStateChangedListener(listener)
            pendingStateListener = null
            // Compared by declaration order of QuadaRixState. States from NO_DATA_SYNCHRONIZED
            // onward count as initialised; anything earlier drops the request without a callback.
            if (newState >= QuadaRixState.NO_DATA_SYNCHRONIZED) {
                iAddLocationSources(wasInvokedFromUIThread, locationSources, onResultReadyListener)
            }
        }
    }

    private fun iAddLocationSources(wasInvokedFromUIThread: Boolean, locationSources: List<MPLocationSource>, onResultReadyListener: OnResultReadyListener?) {
        setupLocationService(locationSources) { error ->
            handleAddLocationSourcesResponse(onResultReadyListener, wasInvokedFromUIThread, error)
        }
    }

    /**
     * Without a listener nothing is posted. Otherwise the result goes to the main thread if the
     * request came from it, or to a background thread if not.
     */
    private fun handleAddLocationSourcesResponse(onResultReadyListener: OnResultReadyListener?, wasInvokedFromUIThread: Boolean, error: MIError?) {
        if (onResultReadyListener != null) {
            if (wasInvokedFromUIThread) {
                ThreadManager.runOnMainThread {
                    onResultReadyListener.onResultReady(error)
                }
                return
            }
            ThreadManager.runInBackground {
                onResultReadyListener.onResultReady(error)
            }
        }
    }

    /**
     * DATA_SYNCHRONIZATION_ERROR counts as waiting, so setSources calls made in that state are
     * deferred rather than applied.
     */
    private fun isWaitingForInitialization(): Boolean {
        return when (state) {
            QuadaRixState.NOT_INITIALIZED,
            QuadaRixState.INITIALIZING,
            QuadaRixState.INITIALIZING_RESOLVING_GATEWAY,
            QuadaRixState.INITIALIZING_RESOLVING_GATEWAY_SYNCHRONIZING,
            QuadaRixState.DATA_SYNCHRONIZATION_ERROR -> true
            QuadaRixState.DATA_SYNCHRONIZING,
            QuadaRixState.NO_DATA_SYNCHRONIZED,
            QuadaRixState.APPUSERROLES_SYNCHRONIZING,
            QuadaRixState.READY -> false
        }
    }

    fun isResolvingGatewayFromSync(): Boolean {
        return if (!SdkGuard.isInitialized()) {
            false
        } else state === QuadaRixState.INITIALIZING_RESOLVING_GATEWAY_SYNCHRONIZING
    }

    fun isResolvingGateway(): Boolean {
        return if (!SdkGuard.isInitialized()) {
            // True in both gateway-resolving states, including the one entered when a sync is
            // requested mid-resolution.
            false
        } else state === QuadaRixState.INITIALIZING_RESOLVING_GATEWAY || state === QuadaRixState.INITIALIZING_RESOLVING_GATEWAY_SYNCHRONIZING
    }

    /**
     * Logs a search event, which is online or offline depending on network state, with the query
     * and filter terms used. The event is logged even when the listener is null; the search itself
     * runs only when a listener is given.
     */
    fun getLocationsAsync(query: MPQuery?, filter: MPFilter?, listener: OnLocationsReadyListener?) {
        if (SdkGuard.isInitialized()) {
            locationService = locationService ?: LocationService()

            val event = LogEvent.create(LogDomain.Search, if (NetworkState.isOnline()) Event.SearchPerformed else Event.OfflineSearchPerformed)
            if (filter != null && query != null) {
                // Add both query and filter to the event
                event.addParameter("parameters_used", getParametersUsed(query, filter))
            } else if (query != null) {
                // Add query terms to the event
                event.addParameter("parameters_used", query.queryUsedString)
            } else if (filter != null) {
                // Add filter terms to the event
                event.addParameter("parameters_used", filter.filtersUsedString)
            }
            Logger.getInstance().log(event)

            if (listener != null) {
                locationService?.getLocationsAsync(query, filter, listener)
            }
        }
    }

    fun getLocations(): List<MPLocation> {
        if (!SdkGuard.isInitialized()) {
            return emptyList()
        }
        val locations = locationService?.getLocations()
        // A missing service yields an empty list, wrapped by CollectionUtils.asImmutableList.
        return CollectionUtils.asImmutableList(locations ?: listOf())
    }

    fun getLocationById(id: String?): MPLocation? {
        if (!SdkGuard.isInitialized()) {
            return null
        }
        // TextUtils.isEmpty is true for both null and "", so either returns null before the
        // service is asked.
        if (TextUtils.isEmpty(id)) {
            return null
        }
        return locationService?.getLocationById(id)
    }

    fun getLocationsByExternalIds(externalIds: List<String>): List<MPLocation> {
        if (!SdkGuard.isInitialized()) {
            return ArrayList()
        }
        val locations = locationService?.getLocationsByExternalIds(externalIds)
        if (locations == null) {
            // In developer mode a missing service throws; otherwise the result is an empty list.
            if (MPDebugLog.isDeveloperMode()) {
                throw QuadaRixException(MPDebugLog.sGeneralTag + this.TAG + ".getLocationsByIds() - [internal] locationService is null")
            }
            return emptyList()
        }
        return locations
    }

    fun getLocationsOverlappingRect(mapExtend: MPMapExtend, floorIndex: Int): List<MPLocation> {
        if (locationService == null) {
            if (MPDebugLog.isDeveloperMode()) {
                throw QuadaRixException(MPDebugLog.sGeneralTag + this.TAG + ".getLocationsOverlappingRect() - locationService hasn't been setup yet")
            }
            return ArrayList(0)
        }
        // Overwrites the shared defaultFilter on each call. Ignoring the searchable status lets
        // locations that are hidden from search still be matched by area.
        defaultFilter = MPFilter.Builder()
                .setMapExtend(mapExtend)
                .setFloorIndex(floorIndex)
                .setIgnoreLocationSearchableStatus(true)
                .build()
        val locations = locationService?.getLocationsSync(defaultQuery!!, defaultFilter!!)
        return locations ?: emptyList()
    }

    /**
     * Turns the sending of events on or off
     *
     * @param disableLogging true to stop event logging
     */
    fun disableEventLogging(disableLogging: Boolean) {
        // Builds fresh settings with only the enabled flag set to the inverse of the argument.
        val settings = EventLoggingSettings()
        settings.setEnabled(!disableLogging)
        Logger.getInstance().applySettings(settings)
    }

    /**
     * Joins the filter and query terms with a comma, filter first. For example, filter "a" and
     * query "b" give "a,b"; filter "a" with an empty query gives "a".
     */
    private fun getParametersUsed(
            query: MPQuery,
            filter: MPFilter): String {
        val builder = StringBuilder()
        val queryParameters = query.queryUsedString
        val filterParameters = filter.filtersUsedString
        if (filterParameters.isNotEmpty()) {
            if (queryParameters.isNotEmpty()) {
                builder.append(filterParameters).append(',').append(queryParameters)
            } else {
                builder.append(filterParameters)
            }
        } else {
            builder.append(query)
        }
        return builder.toString()
    }

    fun setLanguage(language: String): Boolean {
        // An empty language is rejected through SdkGuard.checkArgument, which returns false.
        // Otherwise the result comes from LanguageManager.
        return if (SdkGuard.checkArgument(language.isNotEmpty(), "Given value cannot be null or an empty string")) {
            LanguageManager.getInstance().setLanguage(language)
        } else false
    }

    fun setTestAPIKey(apiKey: String?) {
        // A null key becomes an empty string before it is stored.
        iSetAPIKey(apiKey ?: "")
    }

    /**
     * Keys are stored in lower case and compared without regard to case, so "ABC" after "abc"
     * counts as unchanged. A new key updates the location service, resets and restarts the logger
     * in a coroutine, and notifies map controls. An unchanged non-empty key only makes sure the
     * logger is initialised.
     */
    private fun iSetAPIKey(newAPIKey: String) {

        val apiKeyLower = newAPIKey.lowercase()
        val lastAPIKey = apiKey

        if (lastAPIKey == null || !apiKeyLower.equals(lastAPIKey, ignoreCase = true)) {

            updateLocationServiceApiKey(apiKeyLower)
            apiKey = apiKeyLower

            // The coroutine runs asynchronously, so the logger may not be initialised yet when
            // notifyApiKeyChanged below runs.
            CoroutineScope(Dispatchers.Default).launch {
                val logger = Logger.getInstance()

                if (logger != null && logger.isInitialized()) {
                    logger.reset()
                }

                logger?.initialize(getApplicationContext())
                logger?.log(LogEvent.create(LogDomain.AppLifeTime, Event.QuadarixInstantiated))
            }

            // On the first key the previous value is null, so only map controls are told; the
            // location service is told only on a real change.
            notifyApiKeyChanged(apiKeyLower, lastAPIKey)
        } else {
            if (lastAPIKey.isNotEmpty()) {
                CoroutineScope(Dispatchers.Default).launch {
                    val logger = Logger.getInstance()
                    if (logger != null && !logger.isInitialized()) {
                        logger.initialize(getApplicationContext())
                        logger.log(LogEvent.create(LogDomain.AppLifeTime, Event.QuadarixInstantiated))
                    }
                }
            }
        }
    }

    /**
     * Setup both the LocationService & LocationsObserver
     * @param locationSources
     * @param onResultReadyListener
     */
    private fun setupLocationService(locationSources: List<MPLocationSource>?, onResultReadyListener: OnResultReadyListener?) {
        // The observer is created once, with the listener from that first call. Later calls reuse
        // it, so readiness reported through the observer goes to the first caller's listener. The
        // service is then given the sources, the observer and the venue selection.
        locationService = locationService ?: LocationService()

        if (locationsObserver == null) {
            val observer = InternalLocationsObserver(onResultReadyListener)
            locationsObserver = observer
            locationService?.addLocationsObserver(observer)
        }

        // Set the new sources on the LocationService
        val service = locationService
        if (service != null) {
            val observer = locationsObserver
            if (observer != null) {
                service.setLocationSources(locationSources, observer, syncedVenueIds) { error ->
                    onLocationSourcesSet(locationSources, onResultReadyListener, error)
                }
            }
        }
    }

    private fun onLocationSourcesSet(locationSources: List<MPLocationSource>?, onResultReadyListener: OnResultReadyListener?, error: MIError?) {
        if (error == null) {
            // Flags are recomputed only on success. A null source list means the default
            // QuadaRix source was used.
            stateFlags.clear(FLAG_QUADARIX_SOURCE or FLAG_OTHER_SOURCE)
            if (locationSources != null) {
                // For example, sources [an MPQuadaRixLocationSource, a custom source] set both
                // bits, so the flags contain 1 or 2, which is 3.
                for (source in locationSources) {
                    if (source is MPQuadaRixLocationSource) {
                        stateFlags.set(FLAG_QUADARIX_SOURCE)
                        continue
                    }
                    stateFlags.set(FLAG_OTHER_SOURCE)
                }
            } else {
                stateFlags.set(FLAG_QUADARIX_SOURCE)
            }
            val venueIds = syncedVenueIds
            // Reports ready here when the app set the sources, or a venue selection exists but is
            // empty. Otherwise readiness comes from the observer when the QuadaRix source turns
            // AVAILABLE.
            if ((locationSources != null || venueIds != null && venueIds.isEmpty()) && onResultReadyListener != null) {
                onResultReadyListener.onResultReady(null)
            }
        }
    }

    /**
     * Add one or more venues to the data sync.
     *
     * @param venueIds list of venue ids to add.
     */
    fun addVenuesToSync(venueIds: List<String>) {
        // Unions the current selection with the new ids and keeps the order. For example, {a,b}
        // plus [b,c] gives {a,b,c}. A venue handler is created only for ids without one, and each
        // handler calls onVenueSyncDone when its sync finishes.
        specificVenueLoaded = true
        syncedVenueIds = LinkedHashSet(syncedVenueIds?.union(venueIds) ?: venueIds) // LinkedHashSet maintains insertion order

        Logger.getInstance().log(LogEvent.create(LogDomain.VenueSync, Event.VenuesAdded).addParameter("venue_count", venueIds.size.toString()))

        for (venueId in venueIds) {
            if (dataLoader.getVenueHandler(venueId) == null) {
                dataLoader.addVenueHandler(venueId, VenueHandler(venueId) { _ -> onVenueSyncDone(venueId) })
            }
        }
    }

    /**
     * Remove one or more venues from the data sync.
     *
     * @param venueIds list of venue ids to remove.
     */
    fun removeVenuesFromSync(venueIds: List<String>) {
        // Without a venue selection only the log event is written. Otherwise it removes the ids,
        // destroys their handlers and locations, rebuilds the routing graph from the remaining
        // handlers, and resubmits the routing data. Every requested id, even one that was not
        // selected, is reported as NO_VENUE.
        Logger.getInstance().log(LogEvent.create(LogDomain.VenueSync, Event.VenuesRemoved).addParameter("venue_count", venueIds.size.toString()))

        val venueIdSet = syncedVenueIds
        if (venueIdSet != null) {
            venueIdSet.removeAll(venueIds.toSet())
            // An emptied selection becomes null, the same value as no venue selection at all.
            if (venueIdSet.isEmpty()) {
                syncedVenueIds = null
            }

            for (venueId in venueIds) {
                val venueHandler = dataLoader.getVenueHandler(venueId)
                if (venueHandler != null) {
                    venueHandler.destroy()
                    dataLoader.removeVenueHandler(venueId)
                }
            }
            locationService?.removeVenues(venueIds)

            MPDirectionsService.setGraphData(GraphCollection.merge(dataLoader.getVenueHandlers().map { it.getGraphData() }))
            MPDirectionsService.setRouteElementData(RouteElementCollection.merge(dataLoader.getVenueHandlers().map { it.getRouteElementData() }))

            submitRoutingData()

            for (venueId in venueIds) {
                synchronized(venueStatusLock) {
                    for (listener in venueStatusListeners) {
                        listener.OnVenueStatusChanged(venueId, MPVenueStatus.NO_VENUE)
                    }
                }
            }
        }
    }

    /**
     * Add a venue status listener to receive status update for venues.
     *
     * @param venueStatusListener Venue status listener.
     */
    fun addOnVenueStatusChangedListener(venueStatusListener: MPVenueStatusListener) {
        // Unlike the other add methods, this one does not remove an existing copy first, so a
        // listener added twice is called twice.
        synchronized(venueStatusLock) {
            venueStatusListeners.add(venueStatusListener)
        }
    }

    /**
     * Remove a venue status listener.
     *
     * @param venueStatusListener Venue status listener.
     */
    fun removeOnVenueStatusChangedListener(venueStatusListener: MPVenueStatusListener) {
        synchronized(venueStatusLock) {
            venueStatusListeners.remove(venueStatusListener)
        }
    }

    /**
     * Adds a new displayRule only for given Location object,
     * this rule will replace any other displayRule defined on the locations type(category)
     *
     * @param location    the MPLocation object to create a displayrule for
     * @param displayRule MPDisplayRule object created (or modified from an existing) for the given location
     *
     * @return returns true if location displayRule added
     */
    fun addDisplayRuleForLocation(location: MPLocation, displayRule: MPDisplayRule): Boolean {
        return if (SdkGuard.isInitialized()) {
            // Returns false when no display rule manager exists yet, as before the first sync
            // completes.
            displayRuleManager?.addDisplayRuleForLocation(location, displayRule) ?: false
        } else {
            false
        }
    }

    /**
     * Removes a previously defined displayRule for the given Location object, this will cause the location to fall back to the displayRule of its type(category)
     * or if not that one - the default displayRule when displaying on a map
     *
     * @param location the MPLocation object to remove a displayrule for
     */
    fun removeDisplayRuleForLocation(location: MPLocation): Boolean {
        if (SdkGuard.isInitialized()) {
            displayRuleManager?.removeDisplayRuleForLocation(location)
        }
        return false
    }

    /**
     * Gets a displayRule for the given Location object.
     *
     * @param location Location object to get displayRule for
     */
    fun getDisplayRule(location: MPLocation): MPDisplayRule? {
        if (!SdkGuard.isInitialized()) {
            return null
        }
        // A location that uses its type's rule is looked up by its type; otherwise the location's
        // own rule comes from the manager.
        if (location.usesTypeDisplayRule && location.getType() != null) {
            val type = location.getType() ?: return null
            return getDisplayRule(type)
        }
        return displayRuleManager?.getLocationDisplayRule(location)
    }

    /**
     * @param name String name representing the value provided for the propertyName respectively
     *
     * @return returns an existing displayRule, or null
     */
    fun getDisplayRule(name: String): MPDisplayRule? {
        if (!SdkGuard.isInitialized()) {
            return null
        }

        return displayRuleManager?.getDisplayRule(name)
    }

    /**
     * @return returns an existing default displayRule, or null
     */
    fun getDefaultDisplayRule(): MPDisplayRule? {
        return if (SdkGuard.isInitialized()) {
            displayRuleManager?.getDefaultDisplayRule()
        } else {
            null
        }
    }

    /**
     * Gets a displayRule for the given MPSolutionDisplayRule object.
     *
     * @param solutionDisplayRule MPSolutionDisplayRule object to get displayRule for
     */
    fun getDisplayRule(solutionDisplayRule: MPSolutionDisplayRule): MPDisplayRule? {
        return if (SdkGuard.isInitialized()) {
            displayRuleManager?.getSolutionDisplayRule(solutionDisplayRule)
        } else {
            null
        }
    }

    fun getMainDisplayRule(): MPDisplayRule? {
        return if (SdkGuard.isInitialized()) {
            displayRuleManager?.getMainDisplayRule()
        } else {
            null
        }
    }

    /**
     * Getter for the display rule manager
     *
     * @return display rule manager
     */
    fun getDisplayRuleManager(): WeakReference<DisplayRuleManager?> {
        // Creates a new WeakReference on each call; its referent is null when no manager exists.
        return WeakReference<DisplayRuleManager?>(displayRuleManager)
    }

    fun getCurrentDataSetCache(): MPDataSetCache? {
        return currentDataSetCache
    }

    /**
     * Called with the API key as the data-set id. It reuses a cached entry if there is one;
     * otherwise it adds a BASIC-scope entry, limited to the selected venues when a selection
     * exists. Without a context, currentDataSetCache keeps its previous value.
     */
    private fun initDataSetCache(solutionId: String) {
        val context: Context? = getApplicationContext()

        if (context != null) {
            MPDataSetCacheManager.initialize(context)
            val mpDataSetCacheManager = MPDataSetCacheManager.getInstance()
            var dataSetCache: MPDataSetCache? = mpDataSetCacheManager.getDataSetByID(solutionId)
            if (dataSetCache == null) {
                val venueIds = syncedVenueIds
                dataSetCache = if (venueIds == null) {
                    mpDataSetCacheManager.addDataSetWithCachingScope(solutionId, MPDataSetCacheScope.BASIC)
                } else {
                    mpDataSetCacheManager.addDataSetWithCachingScope(solutionId, ArrayList(venueIds), MPDataSetCacheScope.BASIC)
                }
            }
            currentDataSetCache = dataSetCache
        }
    }

    /**
     * Runs on the sync thread. It starts a data sync only for sync type 2, only for the current
     * data set, and only while dataSynced is false. The ready listeners are notified and cleared
     * when that sync reports back.
     */
    private fun onDataSetCacheSynced(dataSetCache: MPDataSetCache, syncType: Int) {
        ThreadManager.runOnSyncThread {
            if (syncType == 2 && currentDataSetCache != null) {
                val dataSetId = dataSetCache.getDataSetId()
                if (dataSetId == currentDataSetCache?.getDataSetId() && !dataSynced) {
                    dataSynced = true
                    dataLoader.syncData { error ->
                        invokeOnQuadaRixReadyListeners(error, true)
                    }
                }
            }
        }
    }

    /**
     * The filter's extent and floor are placeholders until getLocationsOverlappingRect replaces
     * the filter.
     */
    private fun createDefaultQueryAndFilter() {
        defaultQuery = MPQuery.Builder().build()
        defaultFilter = MPFilter.Builder()
                .setMapExtend(MPMapExtend(MPLatLng(0.0, 0.0), MPLatLng(0.0, 0.0)))
                .setFloorIndex(0)
                .build()
    }

    internal fun isSpecificVenueLoaded(): Boolean {
        return specificVenueLoaded
    }

    fun getSyncedVenues(): List<String> {
        return syncedVenueIds?.toList() ?: emptyList()
    }

    /**
     * Asserts in debug builds and returns "" when no key has been set.
     */
    fun getAPIKey(): String {
        val apiKey = apiKey
        MPDebugLog.Assert(apiKey != null && apiKey.isNotEmpty(), ERROR_MSG_API_KEY_NOT_SET)
        return if (apiKey != null && apiKey.isNotEmpty()) {
            apiKey
        } else ""
    }

    fun isReady(): Boolean {
        if (!SdkGuard.checkInitialized { MPDebugLog.LogW(this.TAG, "isReady: QuadaRix not initialized") }) {
            return false
        }
        return state === QuadaRixState.READY
    }

    @Synchronized
    fun addOnSyncDataReadyListener(onSyncDataReadyListener: OnSyncDataReadyListener) {
        // Remove-then-add keeps one registration. The list is emptied after each notification, so
        // every listener fires once.
        syncReadyListeners.remove(onSyncDataReadyListener)
        syncReadyListeners.add(onSyncDataReadyListener)
    }

    @Synchronized
    fun removeOnSyncDataReadyListener(onSyncDataReadyListener: OnSyncDataReadyListener) {
        syncReadyListeners.remove(onSyncDataReadyListener)
    }

    fun hasSynchronizeContentBeenCalled(): Boolean {
        if (!SdkGuard.checkInitialized { MPDebugLog.LogW(this.TAG, "hasSynchronizeContentBeenCalled: QuadaRix not initialized") }) {
            return false
        }
        // True only in the states entered after a sync has been started: DATA_SYNCHRONIZING,
        // APPUSERROLES_SYNCHRONIZING and READY.
        return when (state) {
            QuadaRixState.NOT_INITIALIZED,
            QuadaRixState.INITIALIZING,
            QuadaRixState.INITIALIZING_RESOLVING_GATEWAY,
            QuadaRixState.INITIALIZING_RESOLVING_GATEWAY_SYNCHRONIZING,
            QuadaRixState.DATA_SYNCHRONIZATION_ERROR,
            QuadaRixState.NO_DATA_SYNCHRONIZED -> false
            QuadaRixState.DATA_SYNCHRONIZING,
            QuadaRixState.APPUSERROLES_SYNCHRONIZING,
            QuadaRixState.READY -> true
        }
    }

    fun addOnInternalStateChangedListener(listener: OnInternalStateChangedListener) {
        synchronized(this) {
            stateListeners.remove(listener)
            stateListeners.add(listener)
        }
    }

    fun removeOnInternalStateChangedListener(listener: OnInternalStateChangedListener) {
        synchronized(this) {
            stateListeners.remove(listener)
        }
    }

    @Synchronized
    fun clearOnInternalStateChangedListener() {
        // Also drops the internal stateListener, so synchronizeContent can no longer re-register
        // it while the gateway is resolving.
        stateListeners.clear()
        stateListener = null
    }

    fun addOnQuadaRixReadyListener(listener: OnQuadaRixReadyListener) {
        synchronized(quadaRixReadyListeners) {
            quadaRixReadyListeners.remove(listener)
            quadaRixReadyListeners.add(listener)
        }
    }

    fun removeOnQuadaRixReadyListener(listener: OnQuadaRixReadyListener) {
        synchronized(quadaRixReadyListeners) {
            quadaRixReadyListeners.remove(listener)
        }
    }

    /**
     * Called once on the next transition to READY and then cleared.
     */
    fun setInternalOnQuadaRixReadyListener(listener: OnQuadaRixReadyListener) {
        internalReadyListener = listener
    }

    /**
     * Each listener runs on its own new thread, so callbacks neither run on the caller's thread
     * nor follow any fixed order. Clearing makes them one-shot. The invalid-key path passes false,
     * so listeners stay registered for a later attempt.
     */
    internal fun invokeOnQuadaRixReadyListeners(miError: MIError?, shouldClearAfter: Boolean) {
        synchronized(quadaRixReadyListeners) {
            for (listener in quadaRixReadyListeners) {
                ThreadManager.newThread { listener.onQuadaRixReady(miError) }.start()
            }
            if (shouldClearAfter) {
                quadaRixReadyListeners.clear()
            }
        }
    }

    @Synchronized
    fun invokeOnSyncDataReadyListener(miError: MIError?) {
        // The listeners are called and the list is cleared on the background thread, after this
        // method has returned.
        ThreadManager.runInBackground {
            for (listener in syncReadyListeners) {
                listener.onSyncReady(miError)
            }
            syncReadyListeners.clear()
        }
    }

    fun isInitialized(): Boolean {
        return SdkGuard.checkInitialized { MPDebugLog.LogW(this.TAG, "isInitialized: QuadaRix not initialized") }
    }

    fun isSynchronizingContent(): Boolean {
        if (!SdkGuard.checkInitialized { MPDebugLog.LogW(this.TAG, "isSynchronizingContent: QuadaRix not initialized") }) {
            return false
        }
        return state === QuadaRixState.DATA_SYNCHRONIZING
    }

    fun checkOfflineDataAvailability(): Boolean {
        if (!SdkGuard.checkInitialized { MPDebugLog.LogW(this.TAG, "checkOfflineDataAvailability: QuadaRix not initialized") }) {
            return false
        }
        return dataLoader.checkOfflineDataAvailability()
    }

    /**
     * An unforced call is refused while initialising or synchronising, with a warning and a debug
     * assertion. Otherwise it clears the image and data provider caches and sets
     * NO_DATA_SYNCHRONIZED, which can start a sync. For example, from READY, online, with no map
     * control, a new sync begins.
     */
    fun clearCachedData(force: Boolean) {
        if (!force) {
            val message = when (state) {
                QuadaRixState.NOT_INITIALIZED,
                QuadaRixState.DATA_SYNCHRONIZATION_ERROR,
                QuadaRixState.NO_DATA_SYNCHRONIZED,
                QuadaRixState.READY -> null
                QuadaRixState.INITIALIZING,
                QuadaRixState.INITIALIZING_RESOLVING_GATEWAY,
                QuadaRixState.INITIALIZING_RESOLVING_GATEWAY_SYNCHRONIZING -> "clearCachedData: QuadaRix is still initializing"
                QuadaRixState.DATA_SYNCHRONIZING,
                QuadaRixState.APPUSERROLES_SYNCHRONIZING -> "clearCachedData: QuadaRix is still synchronizing"
            }
            if (message != null) {
                MPDebugLog.LogW(this.TAG, message)
                MPDebugLog.Assert(false, "$message")
                return
            }
        }
        getImageProvider().clearCache()
        clearDataProvidersCache()
        setState(QuadaRixState.NO_DATA_SYNCHRONIZED, null)
    }

    fun clearDataProvidersCache() {
        locationService?.clearCache()
        dataLoader.clearDataProvidersCache()
    }

    /**
     * Ignored after termination has begun. Any loader error triggers a retry and stops here. On
     * success it merges the venue routing data, fires the venue-and-building listener once, loads
     * location data with the loader errors carried along, and submits the routing data.
     */
    fun onAllDataReady(errors: List<MIError>) {
        if (!isTerminating && isInitialized()) {
            if (errors.isNotEmpty()) {
                dataLoader.retryLoadingData()
                return
            }
            val venueHandlers = dataLoader.getVenueHandlers()
            if (venueHandlers.isNotEmpty()) {
                MPDirectionsService.setGraphData(GraphCollection.merge(venueHandlers.map { it.getGraphData() }))
                MPDirectionsService.setRouteElementData(RouteElementCollection.merge(venueHandlers.map { it.getRouteElementData() }))
            }
            if (venueBuildingReadyListener != null) {
                ThreadManager.runInBackground {
                    venueBuildingReadyListener?.onSyncReady(null)
                    venueBuildingReadyListener = null
                }
            }
            loadLocationData { error -> onLocationDataLoaded(errors, error) }
            submitRoutingData()
        }
    }

    private fun onLocationDataLoaded(errors: List<MIError>, error: MIError?) {
        // Combines the loader errors with the location-load error so that a single wrapped error
        // can report both.
        val allErrors: MutableList<MIError> = ArrayList(errors)
        if (error != null) {
            allErrors.add(error)
        }
        val manager = displayRuleManager
        if (manager != null) {
            // The display rules are only reused when they belong to the current API key
            if (manager.getApiKey() === QuadaRix.getAPIKey()) {
                var syncError: MIError? = null
                if (allErrors.isNotEmpty()) {
                    syncError = MIError(1000, allErrors)
                }
                setState(QuadaRixState.READY, syncError)
                notifyMapControlsOnSyncReady(syncError)
                invokeOnSyncDataReadyListener(syncError)
                dataLoader.loadAdditionalData()
                return
            }
        }
        // A new manager is built for the current key and initialised from the solution and its
        // locations; additional data is loaded after that finishes.
        displayRuleManager = DisplayRuleManager(QuadaRix.getAPIKey())
        val solution = QuadaRix.getSolution()
        if (solution != null) {
            displayRuleManager?.initialize(solution, QuadaRix.getLocations()) { displayRuleError ->
                if (displayRuleError != null) {
                    allErrors.add(displayRuleError)
                }
                finishSync(allErrors)
                dataLoader.loadAdditionalData()
            }
            return
        }
        // Without a solution, the sync still finishes with READY, carrying one more error, and no
        // additional data is loaded.
        allErrors.add(MIError(1035))
        finishSync(allErrors)
    }

    private fun finishSync(errors: List<MIError>) {
        // Several errors are wrapped into one MIError; an empty list gives null, which means
        // success.
        val error: MIError? = if (errors.isNotEmpty()) MIError(1000, errors) else null
        setState(QuadaRixState.READY, error)
        notifyMapControlsOnSyncReady(error)
        invokeOnSyncDataReadyListener(error)
    }

    /**
     * Installs the security provider, readies the data-set cache and replaces the loader. Offline,
     * it initialises without validating the key. Online, it initialises when the key is valid or
     * when a cached data set exists for it. Otherwise the ready listeners get the error but stay
     * registered, and the state stays as it was.
     */
    private fun validateAndInitialize(context: Context, apiKey: String) {
        installSecurityProvider(context)
        MPDataSetCacheManager.initialize(context)
        // A fresh loader per initialisation, so no data from an earlier session or key carries
        // over; a load after destroy() is no longer terminating.
        dataLoader = QuadaRixLoader(this)
        synchronized(this) { stateFlags.clear(FLAG_TERMINATING) }
        if (!NetworkState.isNetworkAvailable(context)) {
            iInitialize(context, apiKey)
            return
        }
        MPApiKeyValidator.checkAPIKeyValidity(apiKey) { error ->
            if (error == null) {
                iInitialize(context, apiKey)
            } else if (MPDataSetCacheManager.getInstance().getDataSetByID(apiKey) != null) {
                // A cached data set can still be used
                iInitialize(context, apiKey)
            } else {
                invokeOnQuadaRixReadyListeners(error, false)
                MPDebugLog.LogE(this.TAG, "Invalid QuadaRix API key")
            }
        }
    }

    /**
     * A repairable Play Services error is ignored and an unavailable one is only logged; in both
     * cases initialisation continues.
     */
    private fun installSecurityProvider(context: Context) {
        try {
            ProviderInstaller.installIfNeeded(context)
        } catch (e: GooglePlayServicesRepairableException) {
        } catch (e: GooglePlayServicesNotAvailableException) {
            MPDebugLog.LogE("SecurityException", "Google Play Services not available.")
        }
    }

    /**
     * Initialize QuadaRix.
     *
     * @param context Application context.
     * @param apiKey  API key.
     */
    private fun iInitialize(context: Context, apiKey: String) {
        // Order matters here. Storage and the default query and filter come first. The image
        // provider and data-set cache are set up before the gateway and solution data, so that
        // onSolutionDataInitialized finds them in place.
        StorageManager.initialize(context)

        createDefaultQueryAndFilter()
        resetListeners()
        imageProvider = MPImageProvider()

        initDataSetCache(apiKey)
        ThreadManager.runOnSyncThread {
            // Checked when the sync-thread task runs rather than when it is queued. It clears the
            // stored cache only when the SDK version has changed since the last run.
            if (QuadaRix.isInitialized()) {
                if (SettingsVersionStore.isSdkVersionChanged(context, MPSDKVersion.getSDKVersion(), MPSDKVersion.getSDKVersionCode())) {
                    StorageManager.clearCache("")
                }
                SettingsVersionStore.saveSdkVersion(context, MPSDKVersion.getSDKVersion(), MPSDKVersion.getSDKVersionCode())
                MPDataSetCacheManager.getInstance().addMPDataSetCacheSyncListener(dataSetCacheSyncListener)
            }
        }

        // Register MemoryManager
        memoryManager = MemoryManager()
        applicationContextReference?.get()?.registerComponentCallbacks(memoryManager)

        // Solution data is loaded even when the gateway fails. The gateway error reaches the ready
        // listeners only after the solution data succeeds.
        resolveGateway { gatewayError ->
            dataLoader.initSolutionData { solutionError ->
                onSolutionDataInitialized(gatewayError, solutionError)
            }
        }

        LiveDataManager.initialize(context, apiKey)
    }

    /**
     * A solution error returns the state to NOT_INITIALIZED and notifies and clears the ready
     * listeners. Otherwise it passes the solution to LanguageManager and registers the language
     * listeners, whose callback runs at once and sets NO_DATA_SYNCHRONIZED. That state change can
     * start a sync before the language is reapplied and the location types are set.
     */
    private fun onSolutionDataInitialized(gatewayError: MIError?, solutionError: MIError?) {
        if (solutionError != null) {
            handleSyncError(solutionError)
            return
        }
        val solution = getSolution()
        if (solution != null) {
            LanguageManager.getInstance().setSolution(solution)
        }
        registerLanguageListeners { error ->
            setState(QuadaRixState.NO_DATA_SYNCHRONIZED, error)
        }
        LanguageManager.getInstance().reapplyLanguage()
        updateLocationTypes()
        if (gatewayError != null) {
            invokeOnQuadaRixReadyListeners(gatewayError, true)
        }
    }

    /**
     * The gateway is fetched only when online and when no cached data set exists for the key.
     * Otherwise the listener is called at once with no error.
     */
    private fun resolveGateway(listener: OnResultReadyListener) {
        setState(QuadaRixState.INITIALIZING_RESOLVING_GATEWAY, null)
        if (NetworkState.isOnline() && MPDataSetCacheManager.getInstance().getDataSetByID(getAPIKey()) == null) {
            GatewayClient.fetchGateway(getAPIKey(), listener)
            return
        }
        MPDebugLog.LogI(this.TAG, "Device is offline - skipping gateway resolving")
        listener.onResultReady(null)
    }

    /**
     * Sets NOT_INITIALIZED and notifies and clears the ready listeners with the error.
     */
    fun handleSyncError(error: MIError?) {
        setState(QuadaRixState.NOT_INITIALIZED, error)
        invokeOnQuadaRixReadyListeners(error, true)
    }

    private fun updateLocationTypes() {
        ThreadManager.runOnDataThread {
            val solution = getSolution()
            // Runs on the data thread and does nothing while the solution or its types are
            // missing.
            if (solution != null && solution.getTypes() != null) {
                locationService?.setLocationTypes(solution.getTypes())
            }
        }
    }

    private fun resetListeners() {
        clearSyncReadyListeners()
        clearLocationsUpdatedListeners()
        clearPositionListeners()
    }

    private fun notifyApiKeyChanged(newAPIKey: String, previousAPIKey: String?) {
        // Every map control hears of the change. The location service hears of it only when a
        // previous key existed.
        for (mapControl in mapControls) {
            mapControl.onApiKeyChanged(newAPIKey, previousAPIKey)
        }
        if (previousAPIKey != null) {
            locationService?.onApiKeyChanged()
        }
    }

    private fun updateLocationServiceApiKey(newAPIKey: String?) {
        if (newAPIKey != null) {
            locationService?.setApiKey(newAPIKey)
        }
    }

    private fun clearLocationsUpdatedListeners() {
        locationsUpdatedListeners.clear()
    }

    private fun clearPositionListeners() {
        positionListeners.clear()
    }

    private fun clearSyncReadyListeners() {
        syncReadyListeners.clear()
    }

    private fun notifyMapControlsOnSyncReady(mpError: MIError?) {
        for (mapControl in mapControls) {
            mapControl.onDataReady()
        }
        if (LiveDataManager.isInitialized()) {
            LiveDataManager.getInstance().onApplicationStateChanged(true)
        }
    }

    fun setState(newState: QuadaRixState, miError: MIError?) {
        setState(newState, miError, true)
    }

    /**
     * Does nothing when the state is unchanged. READY logs the load and calls the internal, legacy
     * and listed ready listeners once each. NO_DATA_SYNCHRONIZED starts a sync when offline, or
     * when online with no active map control or with one whose shouldResumeSync is true. All other
     * states only notify. The sync is started while stateLock is held.
     */
    fun setState(newState: QuadaRixState, miError: MIError?, notifyStateChanged: Boolean) {
        synchronized(stateLock) {
            val prevState = state
            if (prevState != newState) {
                state = newState
                if (notifyStateChanged) {
                    notifyStateChanged(newState, prevState)
                }

                if (newState === QuadaRixState.READY) {
                    Logger.getInstance().log(LogEvent.create(LogDomain.AppLifeTime, Event.SdkLoaded))

                    internalReadyListener?.onQuadaRixReady(miError)
                    internalReadyListener = null
                    readyListener?.onQuadaRixReady(miError)
                    readyListener = null
                    invokeOnQuadaRixReadyListeners(miError, true)
                } else if (newState !== QuadaRixState.NO_DATA_SYNCHRONIZED || NetworkState.isOnline()) {
                    if (newState === QuadaRixState.NO_DATA_SYNCHRONIZED) {
                        if (getActiveMapControlInstance() != null) {
                            // resume if applicable
                            val activeMapControl = getActiveMapControlInstance()
                            if (activeMapControl != null && activeMapControl.shouldResumeSync()) {
                                continueSynchronizeContent(newState, null)
                            }
                        } else {
                            continueSynchronizeContent(newState, null)
                        }
                    }
                } else {
                    // Offline without data: continue with what is available
                    continueSynchronizeContent(newState, null)
                }
            }
        }
    }

    private fun notifyStateChanged(newState: QuadaRixState, previousState: QuadaRixState) {
        // Iterates a copy, because a listener may remove itself during the call, as
        // onQuadaRixStateChanged does.
        for (listener in ArrayList(stateListeners)) {
            listener.onStateChanged(newState)
        }
        // Map controls receive both the new and the previous state; plain state listeners receive
        // only the new one.
        for (mapControl in mapControls) {
            mapControl.onStateChanged(newState, previousState)
        }
    }

    /**
     * Routing data is sent only when venues, buildings and categories are all available; otherwise
     * nothing is sent.
     */
    private fun submitRoutingData() {
        val venueCollection = getVenues()
        val buildingCollection = getBuildings()
        val categoryCollection = getCategories()

        if (venueCollection != null && buildingCollection != null && categoryCollection != null) {
            setRoutingDataAsync(venueCollection.iGetVenues(), buildingCollection.iGetBuildings(), categoryCollection.iGetCategories())
        }
    }

    private fun setRoutingDataAsync(venues: List<MPVenue>, buildings: List<MPBuilding>, categories: List<MPCategory>) {
        ThreadManager.runOnDataThread {
            // Read when the data-thread task runs, so termination in between leaves only a
            // warning.
            val service = locationService
            if (service != null) {
                service.setVenueData(venues, buildings, categories)
            } else {
                MPDebugLog.LogW("MAPS:", "locationService is null")
            }
        }
    }

    /**
     * On the data thread, it collects locations whose extent touches the point on any floor, then
     * keeps those whose geometry contains the point, grouped by base type. For example, for a
     * point on floor 2, a room on floor 1 is dropped but its building is kept. The result is
     * delivered on the data thread.
     */
    fun reverseGeoCode(point: MPPoint, onGeoCodeResultReadyListener: OnGeoCodeResultReadyListener) {
        ThreadManager.runOnDataThread {
            val locations = getLocationsOverlappingRect(MPMapExtend(point.getLatLng(), point.getLatLng()), Int.MAX_VALUE)
            val result = MPGeoCodeResult()
            for (location in locations) {
                if (location.getGeometry() != null) {
                    val geometry = location.getGeometry()
                    if (geometry != null && geometry.isInside(point.getLatLng())) {
                        // Int.MAX_VALUE as floor index matches any floor
                        when (location.getBaseType()) {
                            MPLocationBaseType.AREA -> {
                                if (point.getFloorIndex() == Int.MAX_VALUE || point.getFloorIndex() == location.getFloorIndex()) {
                                    result.getAreas().add(location)
                                }
                            }
                            MPLocationBaseType.ROOM -> {
                                if (point.getFloorIndex() == Int.MAX_VALUE || point.getFloorIndex() == location.getFloorIndex()) {
                                    result.getRooms().add(location)
                                }
                            }
                            MPLocationBaseType.FLOOR -> {
                                if (point.getFloorIndex() == Int.MAX_VALUE || point.getFloorIndex() == location.getFloorIndex()) {
                                    result.getFloors().add(location)
                                }
                            }
                            MPLocationBaseType.BUILDING -> result.getBuildings().add(location)
                            MPLocationBaseType.VENUE -> result.getVenues().add(location)
                            else -> {
                            }
                        }
                    }
                }
            }
            onGeoCodeResultReadyListener.onGeoCodeResultReady(result)
        }
    }

    /**
     * Resolve the current data key based on the currently set API key and language, if any.
     * Output format: <API KEY>_<LANGUAGE>
     *
     * @return The current data key.
     */
    fun resolveCurrentDataKey(): String {
        // A pending language change takes precedence over the current language. For example, key
        // "abc" with a pending "da" gives "abc_da".
        var language: String = LanguageManager.getInstance().currentLanguage
        if (LanguageManager.getInstance().pendingLanguageChange != null) {
            language = LanguageManager.getInstance().pendingLanguageChange
        }

        // Developer mode throws when the key, the language or both are empty; other builds return
        // the key as built.
        if (MPDebugLog.isDeveloperMode()) {
            val apiKeyIsEmpty: Boolean = QuadaRix.getAPIKey().isEmpty()
            val languageIsEmpty: Boolean = language.isEmpty()

            if (apiKeyIsEmpty && languageIsEmpty) {
                throw IllegalStateException("iResolveCurrentDataKey(): API Key and language haven't been set yet!")
            }

            if (apiKeyIsEmpty) {
                throw IllegalStateException("iResolveCurrentDataKey(): The API Key hasn't been set yet!")
            }

            if (languageIsEmpty) {
                throw IllegalStateException("iResolveCurrentDataKey(): The language hasn't been set yet!")
            }
        }

        return QuadaRix.getAPIKey() + "_" + language
    }

    /**
     * Throws only in developer mode when the key is missing.
     */
    fun resolveCurrentDataKeyNoLang(): String {
        val key = apiKey
        if ((key == null || key.isEmpty()) && MPDebugLog.isDeveloperMode()) {
            throw IllegalStateException("iResolveCurrentDataKeyNoLang(): The API Key hasn't been set yet!")
        }
        return apiKey!!
    }

    /**
     * Indicates if the apiKey is valid
     *
     * @return A boolean indicating if the apiKey is valid. Returns true when there is no application context
     */
    val isAPIKeyValid: Boolean
        get() {
            // Returns false before initialisation. Without a context it returns true, without
            // checking.
            if (!SdkGuard.checkInitialized { MPDebugLog.LogW(this.TAG, "isAPIKeyValid: QuadaRix not initialized") }) {
                return false
            }

            val applicationContext = getApplicationContext()

            return applicationContext?.let { context ->
                    SettingsVersionStore.isApiKeyValid(context, getAPIKey())
                } ?: true
        }

    /**
     * Indicates if the network connection, in conjunction with the online/offline mode toggle,
     * currently lets the SDK run in online mode.
     *
     * @return true if online. Also returns true when QuadaRix is not initialized.
     */
    val isOnline: Boolean
        get() {
            // Before initialisation this reports online, so callers do not block on the guard.
            if (!SdkGuard.checkInitialized { MPDebugLog.LogW(this.TAG, "isOnline: QuadaRix not initialized") }) {
                return true
            }

            return NetworkState.isOnline()
        }

    /**
     * Indicates if the SDK has been set to offline mode.
     *
     * @return true if in offline mode. Also returns true when QuadaRix is not initialized.
     */
    val isOfflineMode: Boolean
        get() {
            // Reflects only the user's online/offline toggle, not whether a network is present.
            if (!SdkGuard.checkInitialized { MPDebugLog.LogW(this.TAG, "isAllowedToDownloadData: QuadaRix not initialized") }) {
                return true
            }

            return !NetworkState.isOnlineModeEnabled()
        }

    fun setOfflineMode(offlineMode: Boolean) {
        if (!SdkGuard.isInitialized()) {
            return
        }
        // Offline mode is stored as the inverse online-mode flag in NetworkState.
        NetworkState.setOnlineModeEnabled(!offlineMode)
    }

    /**
     * Returns whether the previous data synchronization failed
     */
    fun hasInitializationFailed(): Boolean {
        return state === QuadaRixState.DATA_SYNCHRONIZATION_ERROR
    }

    /** options for network calls */
    fun setNetworkOptions(mpNetworkOptions: MPNetworkOptions) {
        GatewayClient.setNetworkOptions(mpNetworkOptions)
    }

    fun getNetworkOptions(): MPNetworkOptions? {
        return GatewayClient.getNetworkOptions()
    }

    /**
     * Synchronize (download) available content based on the current content language.
     *
     * @param isInternalCall
     * @param onSyncDataReadyListener
     */
    fun synchronizeContent(isInternalCall: Boolean, onSyncDataReadyListener: OnSyncDataReadyListener?): Boolean {
        /** check conditions to disallow multiple calls */
        val currentState = state
        var miError: MIError? = null
        var logMsg: String? = null
        when (currentState) {
            QuadaRixState.NOT_INITIALIZED -> {
                miError = MIError(20, this.TAG + ".synchronizeContent() was called before calling QuadaRix.initialize() or after QuadaRix.onApplicationTerminate() was called")
                logMsg = "synchronizeContent: QuadaRix hasn't been initialized yet (state = STATE_NOT_INITIALIZED)"
            }
            QuadaRixState.INITIALIZING,
            QuadaRixState.INITIALIZING_RESOLVING_GATEWAY,
            QuadaRixState.INITIALIZING_RESOLVING_GATEWAY_SYNCHRONIZING -> {
                logMsg = "synchronizeContent: QuadaRix is still initializing, setting up a listener for when it's done..."
            }
            QuadaRixState.DATA_SYNCHRONIZING -> {
                miError = MIError(20, this.TAG + ".synchronizeContent() called while the previous call to synchronizeContent() didn't finish")
                logMsg = "synchronizeContent: QuadaRix is still synchronizing (state = STATE_DATA_SYNCHRONIZING)"
            }
            QuadaRixState.DATA_SYNCHRONIZATION_ERROR -> {
                miError = MIError(100, this.TAG + ".synchronizedContent() called with invalid API key")
                logMsg = "synchronizeContent: QuadaRix has failed initialization with the current API key (state = STATE_DATA_SYNCHRONIZATION_ERROR)"
            }
            QuadaRixState.NO_DATA_SYNCHRONIZED,
            QuadaRixState.APPUSERROLES_SYNCHRONIZING,
            QuadaRixState.READY -> {
            }
        }

        // Only states that set both a message and an error stop here; the initialising states set
        // just a message and go on.
        if (logMsg != null && miError != null) {
            MPDebugLog.LogW(this.TAG, logMsg)
            onSyncDataReadyListener?.onSyncReady(miError)
            return false
        }

        // A language change is in progress: sync again once it is done
        if (!isInternalCall && languageChanging) {
            // Re-issues the call as an external sync once the language change finishes. The
            // did-change listener clears languageChanging first, and its own sync callback then
            // runs this stored listener.
            syncResultListener = OnResultReadyListener { _ ->
                synchronizeContent(false, onSyncDataReadyListener)
                syncResultListener = null
            }
            return true
        }

        // Outside gateway resolution, including the plain INITIALIZING state, external calls
        // reload solution data before syncing, and internal calls sync directly. During resolution
        // the state moves silently to the syncing variant, the listener is kept, and the internal
        // state listener is re-registered to wait for NO_DATA_SYNCHRONIZED.
        if (currentState !== QuadaRixState.INITIALIZING_RESOLVING_GATEWAY && currentState !== QuadaRixState.INITIALIZING_RESOLVING_GATEWAY_SYNCHRONIZING) {
            if (!isInternalCall) {
                dataLoader.initSolutionData { _ ->
                    continueSynchronizeContent(currentState, onSyncDataReadyListener)
                }
            } else {
                continueSynchronizeContent(currentState, onSyncDataReadyListener)
            }
        } else {
            setState(QuadaRixState.INITIALIZING_RESOLVING_GATEWAY_SYNCHRONIZING, null, false)
            syncReadyListener = onSyncDataReadyListener
            val listener = stateListener
            if (listener != null) {
                removeOnInternalStateChangedListener(listener)
                addOnInternalStateChangedListener(listener)
            }
        }
        return true
    }

    /**
     * Stored until onAllDataReady fires it once.
     */
    fun iSetVenueAndBuildingDataReadyListener(onSyncDataReadyListener: OnSyncDataReadyListener?) {
        MPDebugLog.LogI(this.TAG, "Setting onSyncVenueAndBuildingDataReadyListener: $onSyncDataReadyListener")
        venueBuildingReadyListener = onSyncDataReadyListener
    }

    /**
     * Continue the data sync process
     *
     * @param cState current state
     */
    internal fun continueSynchronizeContent(cState: QuadaRixState, onSyncDataReadyListener: OnSyncDataReadyListener?) {

        // Registers the one-shot sync listener, deselects the map location on the main thread and
        // releases renderer resources on the calling thread. The loader sync then starts on the
        // sync thread, and the ready listeners are notified and cleared when it reports back.
        MPDebugLog.LogI(this.TAG, "continueSynchronizeContent() state:$cState")

        if (onSyncDataReadyListener != null) {
            addOnSyncDataReadyListener(onSyncDataReadyListener)
        }

        stateFlags.clear(FLAG_DATA_REQUEST_STARTING)

        val mapControlInstance = getActiveMapControlInstance()
        if (mapControlInstance != null) {
            ThreadManager.runOnMainThread {
                mapControlInstance.deSelectLocation()
            }
            mapControlInstance.getRenderer().releaseResources()
        }

        ThreadManager.runOnSyncThread {
            dataLoader.syncData { error ->
                invokeOnQuadaRixReadyListeners(error, true)
            }
            // Set as soon as syncData returns, so onDataSetCacheSynced will not start a second
            // sync.
            dataSynced = true
            MPDebugLog.LogI(this.TAG, "continueSynchronizeContent() done")
        }
    }

    /**
     * Registers both language listeners and calls the result listener at once with no error;
     * onSolutionDataInitialized relies on that immediate call to set NO_DATA_SYNCHRONIZED.
     */
    private fun registerLanguageListeners(resultReadyListener: OnResultReadyListener) {
        LanguageManager.getInstance().addOnLanguageDidChangeListener(didChangeListener)
        LanguageManager.getInstance().addOnLanguageWillChangeListener(willChangeListener)
        resultReadyListener.onResultReady(null)
    }

    internal fun updateDataProviderUrls() {
        locationService?.updateDataProviderUrls()
        // Both the location service and the loader rebuild their provider URLs for the current
        // language.
        dataLoader.updateDataProviderUrls(getLanguage())
    }

    /**
     * The Activity has changed configuration.
     *
     * @param newConfig New configuration.
     */
    fun onConfigurationChanged(newConfig: Configuration?) {
        MPDebugLog.LogI(this.TAG, "EXTERNAL EVENT - onApplicationConfigurationChanged: $newConfig")
    }

    /**
     * Once a venue handler finishes, the venue's locations are added, the routing data is
     * resubmitted and the routing graph is rebuilt from all handlers.
     */
    private fun onVenueSyncDone(venueId: String) {
        submitRoutingData()
        locationService?.addVenues(listOf(venueId))

        MPDirectionsService.setGraphData(GraphCollection.merge(dataLoader.getVenueHandlers().map { it.getGraphData() }))
        MPDirectionsService.setRouteElementData(RouteElementCollection.merge(dataLoader.getVenueHandlers().map { it.getRouteElementData() }))
    }

    /**
     * Marks the start of a language change, so external sync calls are deferred until the change
     * is done.
     */
    inner class InternalLanguageWillChangeListener : OnLanguageWillChangeListener {
        override fun onLanguageWillChange(currentLanguage: String?, newLanguage: String) {
            languageChanging = true
        }
    }

    /**
     * The event is logged only for a real change, and map controls are always told. The data
     * reload only happens when a previous language existed: URLs are updated, caches cleared, the
     * flag reset so the new sync is not deferred, and any parked sync is run from this sync's
     * callback.
     */
    inner class InternalLanguageDidChangeListener : OnLanguageDidChangeListener {
        override fun onLanguageDidChange(newLanguage: String, previousLanguage: String?) {
            if (previousLanguage != null && previousLanguage != newLanguage) {
                Logger.getInstance().log(LogEvent.create(LogDomain.Configuration, Event.LanguageChanged).addParameter("language", newLanguage))
            }
            for (mapControl in mapControls) {
                mapControl.onLanguageChanged(newLanguage, previousLanguage)
            }
            if (previousLanguage != null) {
                updateDataProviderUrls()
                clearDataProvidersCache()
                locationService?.onLanguageChanged()
                languageChanging = false
                synchronizeContent { error ->
                    syncResultListener?.onResultReady(error)
                }
            }
        }
    }

    /**
     * Reacts only to NO_DATA_SYNCHRONIZED, continuing the sync with the listener parked by
     * synchronizeContent during gateway resolution.
     */
    inner class InternalStateChangedListener : OnInternalStateChangedListener {
        override fun onStateChanged(newState: QuadaRixState) {
            if (newState == QuadaRixState.NO_DATA_SYNCHRONIZED) {
                continueSynchronizeContent(QuadaRixState.NO_DATA_SYNCHRONIZED, syncReadyListener)
            }
        }
    }

    /**
     * Relays location changes and source status to the listeners held here. It reports readiness
     * to the listener given when it was created, based on the QuadaRix source's status.
     */
    inner class InternalLocationsObserver(private val locationsObservedListener: OnResultReadyListener?) : MPLocationsObserver {

        override fun onLocationsDeleted(locations: List<MPLocation>?, source: MPLocationSource) {
            if (locations != null) {
                displayRuleManager?.removeLocations(locations)
                invokeLocationsRemoved(locations, source.getSourceId())
            }
        }

        override fun onLocationsUpdated(locations: List<MPLocation>?, source: MPLocationSource) {
            if (locations != null) {
                invokeLocationsUpdated(locations, source.getSourceId())
            }
        }

        /**
         * Status handling moves to a background thread, so listeners do not run on the source's
         * calling thread.
         */
        override fun onStatusChanged(status: MPLocationSourceStatus, source: MPLocationSource) {
            ThreadManager.runInBackground {
                onSourceStatusChanged(status, source)
            }
        }

        /**
         * Only the QuadaRix source affects readiness. AVAILABLE reports success and adds its
         * locations to the display rules, but only when a readiness listener exists. UNAVAILABLE
         * reports a network error. Venue listeners get LOADED or UNAVAILABLE, and other statuses
         * pass to them unreported.
         */
        private fun onSourceStatusChanged(status: MPLocationSourceStatus, source: MPLocationSource) {
            invokeLocationsStatusChanged(status, source.getSourceId())
            if (source is MPQuadaRixLocationSource) {
                if (status == MPLocationSourceStatus.AVAILABLE && locationsObservedListener != null) {
                    locationsObservedListener.onResultReady(null)
                    displayRuleManager?.addLocations(source.getLocations())
                } else if (status == MPLocationSourceStatus.UNAVAILABLE) {
                    locationsObservedListener?.onResultReady(MIError(MIErrorEnum.DATALOADER_LOCATIONS_NETWORK_ERROR))
                }
                if (venueStatusListeners.isNotEmpty()) {
                    synchronized(venueStatusLock) {
                        for (listener in venueStatusListeners) {
                            if (status == MPLocationSourceStatus.AVAILABLE) {
                                listener.OnVenueStatusChanged(source.getVenue(), MPVenueStatus.LOADED)
                                continue
                            }
                            if (status == MPLocationSourceStatus.UNAVAILABLE) {
                                listener.OnVenueStatusChanged(source.getVenue(), MPVenueStatus.UNAVAILABLE)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The flags use separate bits so they can be combined with or, for example
     * FLAG_QUADARIX_SOURCE or FLAG_OTHER_SOURCE gives 3. The init block calls
     * SharedLibraryLoader.loadDefaultLibrary once, when the class is first initialised.
     */
    companion object {
        const val ERROR_MSG_CALLED_BEFORE_INITIALIZED: String = "Must be called AFTER calling QuadaRix.initialize()"
        const val ERROR_MSG_SDK_NOT_INITIALIZED: String = "QuadaRix not initialized"

        private const val FLAG_QUADARIX_SOURCE = 1
        private const val FLAG_OTHER_SOURCE = 2
        private const val FLAG_DATA_REQUEST_STARTING = 64
        private const val FLAG_POSITION_PROVIDER_SET = 128
        private const val FLAG_TERMINATING = 512

        val TAG: String = QuadaRixInternal::class.java.simpleName

        init {
            SharedLibraryLoader.loadDefaultLibrary()
        }

        /**
         * Used as the assertion message in getAPIKey when no key has been set.
         */
        val ERROR_MSG_API_KEY_NOT_SET: String = QuadaRix.LOG_PREFIX + " Error: QuadaRix API Key hasn't been set!"
    }
}

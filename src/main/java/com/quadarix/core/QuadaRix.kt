/*
 * A Kotlin object whose every function forwards to a single QuadaRixInternal created with the
 * object, so state lives there and this layer only adds @JvmStatic access for Java callers.
 * Several names return the same thing: five internal getters all give that one instance, three
 * context getters give the same application context, and isOnline and hasOnlineAccess read the
 * same property. Other files depend on this object: NetworkState.isOnline reads
 * getApplicationContext here, and Preconditions.checkInitialized reads isInitialized.
 */
package com.quadarix.core

import android.content.Context

/**
 * The SDK's entry point: loads a solution by its API key and hands out its data. Every call goes
 * to the one [QuadaRixInternal] instance.
 */
object QuadaRix {
    /**
     * A compile-time constant, so Java and Kotlin callers inline its value.
     */
    const val LOG_PREFIX: String = "QuadaRix"

    /**
     * Created once, when the object is first accessed, and never replaced, so every getter below
     * and every forwarded call reach the same instance, even after destroy.
     */
    private val core = QuadaRixInternal()

    /**
     * Loads the solution of the API key; the listener hears when its data is ready.
     *
     * @param context an application context
     */
    @JvmStatic
    fun load(context: Context, apiKey: String, listener: OnQuadaRixReadyListener?) {
        core.load(context, apiKey, listener)
    }

    /**
     * Ends the SDK: drops its data, listeners and threads.
     */
    @JvmStatic
    fun destroy() {
        // Only core's state is dropped; this object and its core reference stay, so a later load
        // goes to the same QuadaRixInternal.
        core.destroy()
    }

    @JvmStatic
    @JvmName("getInternal")
    internal fun getInternal(): QuadaRixInternal = core

    @JvmStatic
    @JvmName("getInstance")
    internal fun getInstance(): QuadaRixInternal = core

    @JvmStatic
    @JvmName("getCore")
    internal fun getCore(): QuadaRixInternal = core

    @JvmStatic
    @JvmName("getCurrentInstance")
    internal fun getCurrentInstance(): QuadaRixInternal = core

    /**
     * The object that holds the data-loading state; venue and building readiness is asked of it.
     */
    @JvmStatic
    @JvmName("getDataLoader")
    internal fun getDataLoader(): QuadaRixInternal = core

    /**
     * Nullable: callers get null whenever core has no application context, and NetworkState then
     * reports no network.
     */
    @JvmStatic
    fun getContext(): Context? = core.getApplicationContext()

    @JvmStatic
    fun getAppContext(): Context? = core.getApplicationContext()

    @JvmStatic
    fun getApplicationContext(): Context? = core.getApplicationContext()

    /**
     * Backs Preconditions.checkInitialized, which throws when this is false.
     */
    @JvmStatic
    fun isInitialized(): Boolean = core.iIsInitialized()

    @JvmStatic
    fun isReady(): Boolean = core.isReady()

    @JvmStatic
    fun isSynchronizing(): Boolean = core.isSynchronizingContent()

    /**
     * Reads core's isOnline property; hasOnlineAccess below is an alias of it.
     */
    @JvmStatic
    fun isOnline(): Boolean = core.isOnline

    @JvmStatic
    fun hasOnlineAccess(): Boolean = core.isOnline

    @JvmStatic
    fun getAPIKey(): String = core.getAPIKey()

    @JvmStatic
    fun getLanguage(): String = core.getLanguage()

    /**
     * The key under which location sources keep the locations of the current API key and
     * language.
     */
    @JvmStatic
    fun getLocationCacheKey(): String = core.resolveCurrentDataKey()

    /**
     * These getters return null whenever core holds no such data, as their nullable types allow;
     * nothing here checks that loading has finished.
     */
    @JvmStatic
    fun getSolution(): MPSolution? = core.getSolution()

    @JvmStatic
    fun getDataSet(): MPDataSet? = core.getDataSet()

    @JvmStatic
    fun getVenues(): MPVenueCollection? = core.getVenues()

    @JvmStatic
    fun getBuildings(): MPBuildingCollection? = core.getBuildings()

    @JvmStatic
    fun getCategories(): MPCategoryCollection? = core.getCategories()

    @JvmStatic
    fun getAppConfig(): MPAppConfig? = core.getAppConfig()

    @JvmStatic
    fun getUserRoles(): MPUserRoleCollection? = core.getUserRoles()

    @JvmStatic
    fun getAppliedUserRoles(): List<MPUserRole>? = core.getAppliedUserRoles()

    /**
     * Limits the locations to those the roles may see; the data is synced again with them.
     */
    @JvmStatic
    fun applyUserRoles(userRoles: List<MPUserRole>?) {
        core.applyUserRoles(userRoles)
    }

    @JvmStatic
    fun getAvailableLanguages(): List<String>? = core.getAvailableLanguages()

    /**
     * Switches the content language; the data is synced again in it.
     *
     * @return false when the solution lacks the language or the change waits for a running sync
     */
    @JvmStatic
    fun setLanguage(language: String): Boolean = core.setLanguage(language)

    @JvmStatic
    fun getLocations(): List<MPLocation> = core.getLocations()

    @JvmStatic
    fun getLocationById(id: String?): MPLocation? = core.getLocationById(id)

    @JvmStatic
    fun getLocationsByExternalIds(externalIds: List<String>): List<MPLocation> = core.getLocationsByExternalIds(externalIds)

    /**
     * The locations on the floor whose bounds meet the extent, searchable or not.
     */
    @JvmStatic
    fun getLocationsOverlappingRect(mapExtend: MPMapExtend, floorIndex: Int): List<MPLocation> =
        core.getLocationsOverlappingRect(mapExtend, floorIndex)

    /**
     * The query, filter and listener are all nullable and are passed on unchanged; none is checked
     * here.
     */
    @JvmStatic
    fun getLocationsAsync(query: MPQuery?, filter: MPFilter?, listener: OnLocationsReadyListener?) {
        core.getLocationsAsync(query, filter, listener)
    }

    @JvmStatic
    fun getQuadaRixLocationSource(): MPLocationSource? = core.getQuadaRixLocationSource()

    @JvmStatic
    fun getQuadaRixVenueLocationSources(): List<MPLocationSource> = core.getQuadaRixVenueLocationSources()

    /**
     * The three source calls report through a nullable listener and hand their list to core
     * untouched.
     */
    @JvmStatic
    fun setLocationSources(locationSources: List<MPLocationSource>, listener: OnResultReadyListener?) {
        core.setLocationSources(locationSources, listener)
    }

    @JvmStatic
    fun addLocationSources(locationSources: List<MPLocationSource>, listener: OnResultReadyListener?) {
        core.addLocationSources(locationSources, listener)
    }

    @JvmStatic
    fun removeLocationSources(locationSources: List<MPLocationSource>, listener: OnResultReadyListener?) {
        core.removeLocationSources(locationSources, listener)
    }

    @JvmStatic
    fun addLocationSourceOnStatusChangedListener(listener: MPLocationSourceOnStatusChangedListener?) {
        core.addLocationSourceOnStatusChangedListener(listener)
    }

    @JvmStatic
    fun removeLocationSourceOnStatusChangedListener(listener: MPLocationSourceOnStatusChangedListener?) {
        core.removeLocationSourceOnStatusChangedListener(listener)
    }

    @JvmStatic
    fun getDisplayRule(location: MPLocation): MPDisplayRule? = core.getDisplayRule(location)

    /**
     * Asks core for its active MapControl, which is null when core has none.
     */
    @JvmStatic
    fun getMapControl(): MapControl? = core.getActiveMapControlInstance()

    /**
     * The app's source of the device's position, which the map's position indicator shows; null
     * removes it.
     */
    @JvmStatic
    fun setPositionProvider(positionProvider: MPPositionProvider?) {
        core.setPositionProvider(positionProvider)
    }

    /**
     * Unlike the data getters, this one is non-null.
     */
    @JvmStatic
    fun getImageProvider(): MPImageProviderInterface = core.getImageProvider()

    /**
     * The listener may not be null here, unlike the one given to load.
     */
    @JvmStatic
    fun addOnQuadaRixReadyListener(listener: OnQuadaRixReadyListener) {
        core.addOnQuadaRixReadyListener(listener)
    }

    /**
     * The listener hears once, when the running or next data sync is done.
     */
    @JvmStatic
    fun addOnSyncDoneListener(listener: OnSyncDataReadyListener) {
        core.addOnSyncDataReadyListener(listener)
    }

    /**
     * Returns core's result unchanged; the listener may be null.
     */
    @JvmStatic
    fun synchronizeContent(listener: OnSyncDataReadyListener?): Boolean = core.synchronizeContent(listener)
}

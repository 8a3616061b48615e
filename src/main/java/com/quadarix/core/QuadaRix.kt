package com.quadarix.core

import android.content.Context

/**
 * The SDK's entry point: loads a solution by its API key and hands out its data. Every call goes
 * to the one [QuadaRixInternal] instance.
 */
object QuadaRix {
    const val LOG_PREFIX: String = "QuadaRix"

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

    @JvmStatic
    fun getContext(): Context? = core.getApplicationContext()

    @JvmStatic
    fun getAppContext(): Context? = core.getApplicationContext()

    @JvmStatic
    fun getApplicationContext(): Context? = core.getApplicationContext()

    @JvmStatic
    fun isInitialized(): Boolean = core.iIsInitialized()

    @JvmStatic
    fun isReady(): Boolean = core.isReady()

    @JvmStatic
    fun isSynchronizing(): Boolean = core.isSynchronizingContent()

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
    fun getAppliedUserRoles(): List<MPUserRole>? = core.getAppliedUserRoles()

    @JvmStatic
    fun getLocations(): List<MPLocation> = core.getLocations()

    @JvmStatic
    fun getLocationById(id: String?): MPLocation? = core.getLocationById(id)

    @JvmStatic
    fun getLocationsAsync(query: MPQuery?, filter: MPFilter?, listener: OnLocationsReadyListener?) {
        core.getLocationsAsync(query, filter, listener)
    }

    @JvmStatic
    fun getQuadaRixLocationSource(): MPLocationSource? = core.getQuadaRixLocationSource()

    @JvmStatic
    fun getQuadaRixVenueLocationSources(): List<MPLocationSource> = core.getQuadaRixVenueLocationSources()

    @JvmStatic
    fun getDisplayRule(location: MPLocation): MPDisplayRule? = core.getDisplayRule(location)

    @JvmStatic
    fun getMapControl(): MapControl? = core.getActiveMapControlInstance()

    @JvmStatic
    fun getImageProvider(): MPImageProviderInterface = core.getImageProvider()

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

    @JvmStatic
    fun synchronizeContent(listener: OnSyncDataReadyListener?): Boolean = core.synchronizeContent(listener)
}

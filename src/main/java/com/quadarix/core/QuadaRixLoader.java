/*
 * Owns the data loaders of one solution and the VenueHandler of each synced venue, and drives a
 * data sync through them. syncData sets the sync state and starts loadAll on a background thread.
 * loadAll starts the venue and category loads, replaces every venue handler, waits on a latch
 * until all of them have reported, then hands the gathered errors to the core. retryLoadingData
 * repeats loadAll while retries are left and otherwise reports the final failure to the listener
 * kept from syncData. The getters only read what the loaders and handlers hold in memory, so they
 * give null until a load has filled them.
 */
package com.quadarix.core;

import com.google.gson.reflect.TypeToken;
import com.quadarix.core.errors.MIError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;

/**
 * Loads a solution's data from the service for {@link QuadaRixInternal} and holds it.
 * <ul>
 * <li>initSolutionData: the solution, {apiKey}/api/solution ({@link MPSolution}).</li>
 * <li>syncData: the venues, {apiKey}/api/venues?lr= (a JSON array of {@link MPVenue}), the
 * categories, and the data of each synced venue, or of the whole solution when no venue is
 * chosen (see {@link VenueHandler}); then {@link QuadaRixInternal#onAllDataReady}.</li>
 * <li>loadAdditionalData: the app config, the user roles, {apiKey}/api/userroles?lr= (a JSON
 * array of {@link MPUserRole}), and the data set, {apiKey}/api/dataset.</li>
 * </ul>
 * A sync with errors is tried again up to {@link #MAX_RETRIES} times, then fails.
 */
final class QuadaRixLoader
{
    /**
     * With 3, retryLoadingData restarts loadAll on its first three calls after a syncData and
     * fails the sync on the fourth.
     */
    static final int MAX_RETRIES = 3;

    private final QuadaRixInternal core;
    /**
     * Insertion order is kept, so the combined getters walk venues in the order loadAll added
     * them, and the null key holds the solution-wide handler. Iterating a synchronized map needs
     * its lock, which is why getVenueHandlers and loadAll take it.
     */
    private final Map<String, VenueHandler> venueHandlers = Collections.synchronizedMap( new LinkedHashMap<>() );
    /**
     * One loader per API key, guarded by this object's lock, which dataSetLoader and loaders()
     * both take.
     */
    private final Map<String, DataSetLoader> dataSetLoaders = new HashMap<>();
    /**
     * These loaders are made on first use and kept. A null one means its data was never requested,
     * and the getters and checkOfflineDataAvailability treat that as no data.
     */
    private CachedDataLoader solutionLoader;
    private CachedDataLoader venueLoader;
    private CachedDataLoader categoryLoader;
    private CachedDataLoader userRoleLoader;
    private CachedDataLoader appConfigLoader;
    /**
     * Set by syncData and cleared before it hears a final failure, so it hears at most one.
     */
    private OnResultReadyListener syncListener;
    /**
     * Counts retryLoadingData calls since the last syncData.
     */
    private int retries;

    QuadaRixLoader( QuadaRixInternal core )
    {
        this.core = core;
    }

    /**
     * A fresh weak reference per loader, so a loader holding it does not keep the application
     * context from being collected.
     */
    private WeakReference contextRef()
    {
        return new WeakReference<>( core.getApplicationContext() );
    }

    private String apiKey()
    {
        return core.getAPIKey();
    }

    /**
     * Loads the solution; the listener hears when it is in, or why not.
     */
    void initSolutionData( OnResultReadyListener listener )
    {
        // Made once with no language, so every later call reuses the same loader and whatever it
        // holds.
        if( solutionLoader == null ) {
            solutionLoader = new ServiceDataLoader( contextRef(), apiKey(), null, "solution", null, MPSolution.class, null );
        }
        // Success is judged by the data alone: any non-null data reports null, even if an error
        // came with it, and only null data passes the error on.
        solutionLoader.loadWithCallback( ( data, error ) -> listener.onResultReady( data != null ? null : error ) );
    }

    /**
     * Loads the venues, categories and venue data; {@link QuadaRixInternal#onAllDataReady} gets
     * the errors. The listener hears only when the sync has failed for good.
     */
    void syncData( OnResultReadyListener listener )
    {
        syncListener = listener;
        // Each sync starts with the full retry budget.
        retries = 0;
        // The state changes before the background work starts, so onAllDataReady cannot run before
        // the sync state is set.
        core.setState( QuadaRixState.DATA_SYNCHRONIZING, null );
        TaskRunner.runInBackground( this::loadAll );
    }

    /**
     * Loads everything again after a sync with errors, or fails the sync when the retries are used
     * up.
     */
    void retryLoadingData()
    {
        // Post-increment: retries 0, 1 and 2 pass and become 1, 2 and 3, and at 3 the check fails
        // and the sync ends with an error.
        if( retries++ < MAX_RETRIES ) {
            TaskRunner.runInBackground( this::loadAll );
            return;
        }
        MIError error = new MIError( 8001 );
        core.setState( QuadaRixState.DATA_SYNCHRONIZATION_ERROR, error );
        // The listener is taken and cleared before it is called, so it hears only once, and a new
        // syncData started from inside it keeps its own listener.
        OnResultReadyListener listener = syncListener;
        syncListener = null;
        if( listener != null ) {
            listener.onResultReady( error );
        }
    }

    private void loadAll()
    {
        String language = core.getLanguage();
        // Both loaders are made together on the first sync with the language of that moment. Later
        // language changes reach them only through updateDataProviderUrls.
        if( venueLoader == null ) {
            venueLoader = new ServiceDataLoader( contextRef(), apiKey(), language, "venues", null,
                    new TypeToken<List<MPVenue>>() { }.getType(), parsed -> new MPVenueCollection( (List<MPVenue>) parsed ) );
            categoryLoader = new CategoryCollectionLoader( contextRef(), apiKey(), language );
        }
        List<String> venueIds = new ArrayList<>( core.getSyncedVenues() );
        // A null id stands for the whole solution, so at least one handler is always made.
        if( venueIds.isEmpty() ) {
            venueIds.add( null );
        }
        List<MIError> errors = Collections.synchronizedList( new ArrayList<>() );
        // One count each for the venue and category loads plus one per handler: two synced venues
        // give 2 + 2 = 4, and none gives 2 + 1 = 3.
        CountDownLatch latch = new CountDownLatch( 2 + venueIds.size() );
        // Every report counts down once, with or without an error. The error list is synchronized
        // because reports may arrive on other threads.
        FetchResult collect = ( data, error ) -> {
            if( error != null ) {
                errors.add( error );
            }
            latch.countDown();
        };
        venueLoader.loadWithCallback( collect );
        categoryLoader.loadWithCallback( collect );
        // Old handlers are destroyed and replaced under the map's lock, so getVenueHandlers never
        // copies a mix of old and new ones.
        synchronized( venueHandlers ) {
            for( VenueHandler handler : venueHandlers.values() ) {
                handler.destroy();
            }
            venueHandlers.clear();
            for( String venueId : venueIds ) {
                // Each handler reports an error, or null for success, through the same collector,
                // which ties each handler to one latch count.
                venueHandlers.put( venueId, new VenueHandler( venueId, error -> collect.onResult( null, error ) ) );
            }
        }
        // This background thread waits here until all 2 + n reports are in.
        LatchUtils.await( latch );
        // A copy leaves the core a plain list, and an empty one means every load succeeded.
        core.onAllDataReady( new ArrayList<>( errors ) );
    }

    /**
     * Loads what the SDK can be ready without: the app config, the user roles and the data set.
     */
    void loadAdditionalData()
    {
        // Made once, so the user role loader keeps the language of this moment until
        // updateDataProviderUrls changes it.
        if( appConfigLoader == null ) {
            appConfigLoader = new AppConfigLoader( contextRef(), Gateway.DEFAULT_URL, apiKey() );
            userRoleLoader = new ServiceDataLoader( contextRef(), apiKey(), core.getLanguage(), "userroles", null,
                    new TypeToken<List<MPUserRole>>() { }.getType(), parsed -> new MPUserRoleCollection( (List<MPUserRole>) parsed ) );
        }
        // Results are dropped here, and callers read the data later from memory through the
        // getters.
        FetchResult ignore = ( data, error ) -> { };
        appConfigLoader.loadWithCallback( ignore );
        userRoleLoader.loadWithCallback( ignore );
        // The data set comes from the key the core resolves without a language, and the loader for
        // that key is reused on later calls.
        dataSetLoader( core.resolveCurrentDataKeyNoLang() ).loadWithCallback( ignore );
    }

    private synchronized DataSetLoader dataSetLoader( String apiKey )
    {
        DataSetLoader loader = dataSetLoaders.get( apiKey );
        if( loader == null ) {
            loader = new DataSetLoader( contextRef(), apiKey, "dataset", core.getSyncedVenues() );
            dataSetLoaders.put( apiKey, loader );
        }
        return loader;
    }

    private static Object memoryData( CachedDataLoader loader )
    {
        // A loader not yet made reads as no data instead of failing.
        return loader != null ? loader.getMemoryData() : null;
    }

    MPSolution getSolution()
    {
        return (MPSolution) memoryData( solutionLoader );
    }

    MPAppConfig getAppConfig()
    {
        return (MPAppConfig) memoryData( appConfigLoader );
    }

    MPVenueCollection getVenues()
    {
        return (MPVenueCollection) memoryData( venueLoader );
    }

    MPCategoryCollection getCategories()
    {
        return (MPCategoryCollection) memoryData( categoryLoader );
    }

    MPUserRoleCollection getUserRoles()
    {
        return (MPUserRoleCollection) memoryData( userRoleLoader );
    }

    /**
     * @param apiKey the API key of the data set
     */
    MPDataSet getDataSet( String apiKey )
    {
        // An unknown key gets a new loader here without a load being started, so the result is
        // only what that loader holds in memory.
        return (MPDataSet) dataSetLoader( apiKey ).getMemoryData();
    }

    /**
     * @return the buildings of all loaded venues, or null before any are in
     */
    MPBuildingCollection getBuildings()
    {
        List<MPBuilding> buildings = new ArrayList<>();
        // The flag separates no venue loaded yet (null) from venues loaded with no buildings (an
        // empty collection). Two handlers with 3 and 0 buildings give 3, and two with null give
        // null.
        boolean loaded = false;
        for( VenueHandler handler : getVenueHandlers() ) {
            MPBuildingCollection collection = handler.getSolutionLoader().getBuildings();
            if( collection != null ) {
                loaded = true;
                buildings.addAll( collection.getBuildingList() );
            }
        }
        return loaded ? new MPBuildingCollection( buildings ) : null;
    }

    /**
     * @return one kind of derived geometry of all loaded venues, or null before any venue is
     * loading
     */
    private GeometryIndex combineGeometry( Function<SolutionLoader, GeometryIndex> kind, String tag )
    {
        List<GeometryIndex> indexes = new ArrayList<>();
        for( VenueHandler handler : getVenueHandlers() ) {
            // Every handler adds one entry, in handler order, whatever kind returns, so null comes
            // back only when there are no handlers.
            indexes.add( kind.apply( handler.getSolutionLoader() ) );
        }
        return indexes.isEmpty() ? null : GeometryIndex.combine( indexes, tag );
    }

    GeometryIndex getDerivedWalls()
    {
        return combineGeometry( SolutionLoader::getWalls, "wall" );
    }

    GeometryIndex getDerivedFloorplans()
    {
        return combineGeometry( SolutionLoader::getFloorplan, "floorplan" );
    }

    GeometryIndex getDerivedExtrusions()
    {
        return combineGeometry( SolutionLoader::getExtrusions, "extrusion" );
    }

    GraphCollection getGraphs()
    {
        List<GraphCollection> graphs = new ArrayList<>();
        for( VenueHandler handler : getVenueHandlers() ) {
            // Same pattern as combineGeometry: one graph collection per handler, merged, or null
            // when there are no handlers.
            graphs.add( handler.getGraphData() );
        }
        return graphs.isEmpty() ? null : GraphCollection.merge( graphs );
    }

    VenueHandler getVenueHandler( String venueId )
    {
        return venueHandlers.get( venueId );
    }

    void addVenueHandler( String venueId, VenueHandler handler )
    {
        // Replaces any handler already under this id, and the synchronized map locks the single
        // put.
        venueHandlers.put( venueId, handler );
    }

    void removeVenueHandler( String venueId )
    {
        venueHandlers.remove( venueId );
    }

    List<VenueHandler> getVenueHandlers()
    {
        synchronized( venueHandlers ) {
            // The copy is taken under the map's lock, so callers can walk it while loadAll swaps
            // handlers.
            return new ArrayList<>( venueHandlers.values() );
        }
    }

    /**
     * @return whether the solution, venues and categories are cached on the device
     */
    boolean checkOfflineDataAvailability()
    {
        // A loader never made counts as not cached, so this is false before the first solution
        // load and sync.
        return solutionLoader != null && solutionLoader.hasCachedFile()
                && venueLoader != null && venueLoader.hasCachedFile()
                && categoryLoader != null && categoryLoader.hasCachedFile();
    }

    /**
     * Drops the data held in memory; the next load reads it again.
     */
    void clearDataProvidersCache()
    {
        // Covers every loader made so far, data set loaders included, while venue handlers refresh
        // their own solution loaders.
        for( CachedDataLoader loader : loaders() ) {
            loader.clearMemory();
        }
        for( VenueHandler handler : getVenueHandlers() ) {
            handler.getSolutionLoader().refresh();
        }
    }

    /**
     * Points the loaders of language-bound data at the language.
     */
    void updateDataProviderUrls( String language )
    {
        // Only the venue, category and user role loaders are bound to a language; the solution,
        // app config and data set loaders keep theirs.
        for( CachedDataLoader loader : new CachedDataLoader[]{ venueLoader, categoryLoader, userRoleLoader } ) {
            if( loader != null ) {
                loader.setCacheName( language );
            }
        }
        for( VenueHandler handler : getVenueHandlers() ) {
            handler.getSolutionLoader().setLanguage( language );
        }
    }

    private List<CachedDataLoader> loaders()
    {
        List<CachedDataLoader> loaders = new ArrayList<>();
        for( CachedDataLoader loader : new CachedDataLoader[]{ solutionLoader, venueLoader, categoryLoader, userRoleLoader, appConfigLoader } ) {
            if( loader != null ) {
                loaders.add( loader );
            }
        }
        // Same lock as dataSetLoader, so a data set loader being added cannot disturb the copy.
        synchronized( this ) {
            loaders.addAll( dataSetLoaders.values() );
        }
        return loaders;
    }

    /**
     * Stops every load; results still to come are dropped.
     */
    void terminateDataProviders()
    {
        for( CachedDataLoader loader : loaders() ) {
            loader.stop();
        }
        for( VenueHandler handler : getVenueHandlers() ) {
            handler.destroy();
        }
    }

    void destroy()
    {
        terminateDataProviders();
        venueHandlers.clear();
        // With the listener dropped, a failure reported after destroy reaches no one.
        syncListener = null;
    }
}

/*
 * Wraps one LocationDataManager, created with the service, and forwards each call to it; no other
 * state lives here. Source setup, reloads, venue changes, queries, cell lookups and cache resets
 * all go through that manager, so they share its sources and indexes. Where the manager may have
 * nothing to give, the service answers with a fresh empty list instead of asking it.
 */
package com.quadarix.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * The SDK's locations: it sets up the location sources, indexes their locations by cell and in
 * the location service, and answers queries, all through a {@link LocationDataManager}.
 */
public class LocationService
{
    private final LocationDataManager dataManager = new LocationDataManager();

    LocationDataManager getLocationDataManager()
    {
        return dataManager;
    }

    boolean hasLocationSources()
    {
        return dataManager.hasSources();
    }

    List<MPLocationSource> getLocationSources()
    {
        // Returns a new list each time, so callers may change it without touching the manager's
        // sources.
        return dataManager.hasSources() ? new ArrayList<>( dataManager.getSources() ) : new ArrayList<>();
    }

    /**
     * Uses the sources given; without any, the QuadaRix source of each venue id, or the
     * solution's QuadaRix source when there are no venue ids. The observer hears of their
     * locations.
     */
    void setLocationSources( List<MPLocationSource> sources, MPLocationsObserver observer, Collection<String> venueIds,
                             OnResultReadyListener listener )
    {
        dataManager.setSources( sources, observer, venueIds, listener );
    }

    /**
     * The observer also hears of the sources added later for venues.
     */
    void addLocationsObserver( MPLocationsObserver observer )
    {
        dataManager.setLocationsObserver( observer );
    }

    /**
     * Asks the QuadaRix sources for their locations again; the listener hears when they are in.
     */
    void reloadLocations( boolean withRequest, OnResultReadyListener listener )
    {
        dataManager.ensureSourcesReady( withRequest, listener );
    }

    /**
     * @return whether a source is still loading
     */
    boolean isLoading()
    {
        // Without sources there is nothing to load, so this is false even before any source is
        // set.
        return dataManager.hasSources() && dataManager.computeStatus() == MPLocationSourceStatus.INITIALISING;
    }

    MPLocationSource getQuadaRixLocationSource()
    {
        // The manager's live source is the one handed out here.
        return dataManager.getLiveLocationSource();
    }

    /**
     * @return the QuadaRix sources of the venues, none when no venues are chosen
     */
    List<MPLocationSource> getQuadaRixVenueLocationSources( Set<String> venueIds )
    {
        // A null set gives an empty list; an empty set is still passed on to the manager.
        return venueIds == null ? new ArrayList<>() : dataManager.getOrCreateSources( venueIds );
    }

    void addVenues( List<String> venueIds )
    {
        dataManager.setLiveSourceKeys( venueIds );
    }

    void removeVenues( List<String> venueIds )
    {
        dataManager.removeSources( venueIds );
    }

    List<MPLocation> getLocations()
    {
        return dataManager.getAllLocations();
    }

    MPLocation getLocationById( String id )
    {
        return dataManager.getLocation( id );
    }

    List<MPLocation> getLocationsByExternalIds( List<String> externalIds )
    {
        return dataManager.getLocationsByExternalIds( externalIds );
    }

    List<MPLocation> getLocationsSync( MPQuery query, MPFilter filter )
    {
        // Returns the matches directly; getLocationsAsync hands the same query to a listener
        // instead.
        return dataManager.queryLocations( query, filter );
    }

    void getLocationsAsync( MPQuery query, MPFilter filter, OnLocationsReadyListener listener )
    {
        dataManager.queryLocationsAsync( query, filter, listener );
    }

    /**
     * @return the locations on any floor that meet the extent
     */
    List<MPLocation> getLocationsInRegion( MPMapExtend extend )
    {
        // Ignores the searchable flag so locations kept out of search still count, and pairs the
        // filter with a query that sets nothing, so only the extent and floor narrow the result.
        MPFilter filter = new MPFilter.Builder().setMapExtend( extend ).setFloorIndex( Integer.MAX_VALUE )
                .setIgnoreLocationSearchableStatus( true ).build();
        return getLocationsSync( new MPQuery.Builder().build(), filter );
    }

    List<Cell> getCellsInView( MPMapExtend extend )
    {
        return dataManager.getCellsInExtent( extend );
    }

    List<MPLocation> getLocationsInCell( Cell cell, int floorIndex, boolean conditions )
    {
        return dataManager.getLocationsInCell( cell, floorIndex, conditions );
    }

    /**
     * Same as getLocationsInCell, but picks only from the given locations.
     */
    List<MPLocation> getLocationsInCellAmong( Cell cell, int floorIndex, boolean conditions, List<MPLocation> among )
    {
        return dataManager.getLocationsInCellAmong( cell, floorIndex, conditions, among );
    }

    /**
     * Registers the venues, buildings and categories with the location service, so queries can
     * name them.
     */
    void setVenueData( List<MPVenue> venues, List<MPBuilding> buildings, List<MPCategory> categories )
    {
        dataManager.registerGroups( venues, buildings, categories );
    }

    void setLocationTypes( List<MPPOIType> types )
    {
        // Keeps the POI type names in the manager for later lookups.
        dataManager.cachePoiTypeNames( types );
    }

    /**
     * Points the QuadaRix sources at the current language.
     */
    void updateDataProviderUrls()
    {
        dataManager.updateLanguage();
    }

    /**
     * Drops the locations of the previous language.
     */
    void onLanguageChanged()
    {
        // Same reset as onApiKeyChanged: both refresh the manager's caches, while clearCache
        // clears them and terminate disposes of the manager.
        dataManager.refreshCaches();
    }

    /**
     * The sources read the API key from QuadaRix when they load, so nothing is kept here.
     */
    void setApiKey( String apiKey )
    {
    }

    /**
     * Drops the locations of the previous API key.
     */
    void onApiKeyChanged()
    {
        dataManager.refreshCaches();
    }

    void clearCache()
    {
        dataManager.clearCaches();
    }

    void terminate()
    {
        dataManager.dispose();
    }
}

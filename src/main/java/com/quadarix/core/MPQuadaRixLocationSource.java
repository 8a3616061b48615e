/*
 * Loads locations on a background thread through a LocationCache repository. On the main thread it
 * merges them, along with locations built from venues, buildings and floors, into a map keyed by
 * the current location cache key. fetchLocations starts a thread that calls loadWithCallback with
 * locationsCallback. Its handleResult assigns POI types, reads or waits for venue and building
 * data, then applies adds, updates and removes to the cache and tells observers about each kind.
 * Status is kept behind STATUS_LOCK, and each change is pushed to observers and to the internal
 * status listener. Each cache edit copies the cached list under the map's lock, changes the copy,
 * then puts it back.
 */
package com.quadarix.core;

import android.content.Context;

import com.quadarix.core.errors.MIError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Location source that fetches locations, merges in venue, building and floor locations
 * and keeps them in a cache per cache key.
 */
public class MPQuadaRixLocationSource implements MPLocationSource {

    static final String TAG = "MPQuadaRixLocationSource";
    /**
     * Static, so one lock guards the status field of every instance; reads go through
     * getCurrentStatus and writes through setStatus.
     */
    private static final Object STATUS_LOCK = new Object();
    /**
     * Set by terminate; the fetch thread and loadVenuesAndBuildings check it before doing any
     * work.
     */
    private final AtomicBoolean terminated = new AtomicBoolean();

    /**
     * Set to null by terminate; clearCache reads it into a local and checks for null before use.
     */
    private LocationCache repository;
    /**
     * Last error from a fetch, stored as a copy in handleResult and cleared there on success; it
     * is what the result listener receives.
     */
    private MIError error;
    private MPLocationSourceStatus status;
    private String venue;
    private MPLocationSourceOnStatusChangedListener statusListener;
    /**
     * Raw list of MPLocationsObserver instances; each notify method casts the entries back and
     * calls them in the order they were added.
     */
    private final List observers = new ArrayList(1);
    /**
     * Thread of the most recent fetch; fetchLocations starts a new one only when this is null or
     * no longer alive.
     */
    private Thread initThread;
    /**
     * Assigned by the fetch thread from the listener passed to fetchLocations, and read back in
     * handleResult after the merge finishes.
     */
    private OnResultReadyListener resultListener;

    /**
     * Callback given to repository.loadWithCallback; it casts the result to LocationCollection2
     * and does all further work on the main thread.
     */
    private final FetchResult locationsCallback = new FetchResult() {
        @Override
        public void onResult(Object result, MIError miError) {
            handleResult((LocationCollection2) result, miError);
        }

        public void handleResult(final LocationCollection2 locations, final MIError miError) {
            TaskRunner.runOnMainThread(() -> {

                // A null collection leaves the cache and error untouched and sets UNAVAILABLE; the
                // result listener is not called in this case.
                if (locations == null) {
                    setStatus(MPLocationSourceStatus.UNAVAILABLE);
                } else {
                    final List<MPLocation> addedLocations = locations.getAddedLocations();
                    final List<MPLocation> updatedLocations = locations.getUpdatedLocations();
                    final List<String> removedLocations = locations.getDeletedLocations();

                    final String TAG = MPQuadaRixLocationSource.TAG;
                    MPDebugLog.LogD(TAG, "Got locations - continue(1) - Got error: " + miError);
                    // Stores a copy of the error, or null on success, which clears any error kept
                    // from an earlier fetch.
                    setError(miError != null ? new MIError(miError) : null);

                    // These flags call isEmpty directly, so the collection's three lists must be
                    // non-null whenever the collection itself is.
                    final boolean hasAddedLocations = addedLocations.isEmpty() == false;
                    final boolean hasUpdatedLocations = updatedLocations.isEmpty() == false;
                    final boolean hasRemovedLocations = removedLocations.isEmpty() == false;

                    // On error nothing is merged into the cache, but the listener still receives
                    // the stored error.
                    if (miError != null) {
                        setStatus(MPLocationSourceStatus.UNAVAILABLE);
                        MPDebugLog.LogI(TAG, "onLocationsReady( updated ): status: " + getCurrentStatus() + ", miError: " + getError());
                        if (getResultListener() != null) {
                            MPDebugLog.LogI(TAG, "Invoking listener (2) ");
                            getResultListener().onResultReady(getError());
                        }
                    } else {

                        // Only assign POI types when there are added or updated locations
                        if (hasAddedLocations || hasUpdatedLocations) {
                            // Updated locations are passed first and added second; both lists are
                            // copied in full by assignPoiTypes.
                            assignPoiTypes(updatedLocations, addedLocations);
                        }

                        // Merge venues and buildings into Locations
                        loadVenuesAndBuildings((addedVenuesAndBuidDings, updatedVenuesAndBuidDings, removedVenuesAndBuidDings, error) -> {
                            // The venue and building lists are null when loading them failed, so
                            // these flags check for null as well as emptiness; in that case only
                            // the fetched location changes are applied.
                            final boolean hasAddedVenuesAndBuildings = addedVenuesAndBuidDings != null && addedVenuesAndBuidDings.isEmpty() == false;
                            final boolean hasUpdatedVenuesAndBuildings = updatedVenuesAndBuidDings != null && updatedVenuesAndBuidDings.isEmpty() == false;
                            final boolean hasRemovedVenuesAndBuildings = removedVenuesAndBuidDings != null && removedVenuesAndBuidDings.isEmpty() == false;

                            // Each kind of change runs if either source has entries of that kind.
                            // Example: 3 added locations and 2 type-1 venue entries set
                            // processAdds, and observers get a single list of 5.
                            final boolean processAdds = hasAddedLocations || hasAddedVenuesAndBuildings;
                            final boolean processUpdates = hasUpdatedLocations || hasUpdatedVenuesAndBuildings;
                            final boolean processRemoves = hasRemovedLocations || hasRemovedVenuesAndBuildings;

                            if (processAdds || processUpdates || processRemoves) {

                                if (processAdds) {
                                    // addToCache returns true whenever either list is non-null;
                                    // observers then get a new list holding both sources, not the
                                    // original lists.
                                    if (addToCache(addedLocations, addedVenuesAndBuidDings)) {
                                        final int addLocationsCount = (hasAddedLocations ? addedLocations.size() : 0)
                                                + (hasAddedVenuesAndBuildings ? addedVenuesAndBuidDings.size() : 0);
                                        if (0 < addLocationsCount) {
                                            final List<MPLocation> localAddedLocationsCopy = new ArrayList<>(addLocationsCount);
                                            if (hasAddedLocations) {
                                                localAddedLocationsCopy.addAll(addedLocations);
                                            }
                                            if (hasAddedVenuesAndBuildings) {
                                                localAddedLocationsCopy.addAll(addedVenuesAndBuidDings);
                                            }
                                            dispatchLocationsUpdated(localAddedLocationsCopy);
                                        }
                                    }
                                }

                                if (processUpdates) {
                                    // mergeIntoCache only replaces entries whose id is already
                                    // cached, so updated locations that are not yet cached are
                                    // reported to observers but not stored.
                                    if (mergeIntoCache(updatedLocations, updatedVenuesAndBuidDings)) {
                                        final int updatedLocationCount = (hasUpdatedLocations ? updatedLocations.size() : 0)
                                                + (hasUpdatedVenuesAndBuildings ? updatedVenuesAndBuidDings.size() : 0);
                                        if (0 < updatedLocationCount) {
                                            final List<MPLocation> localUpdatedLocationsCopy = new ArrayList<>(updatedLocationCount);
                                            if (hasUpdatedLocations) {
                                                localUpdatedLocationsCopy.addAll(updatedLocations);
                                            }
                                            if (hasUpdatedVenuesAndBuildings) {
                                                localUpdatedLocationsCopy.addAll(updatedVenuesAndBuidDings);
                                            }
                                            notifyLocationsUpdated(localUpdatedLocationsCopy);
                                        }
                                    }
                                }

                                // Stays null when nothing is to be removed or the key has no
                                // cached list; observers hear only about locations that were
                                // actually found in the cache.
                                List<MPLocation> removedLocationsUnsafe = null;
                                if (processRemoves) {
                                    // The third venue and building list holds ids of type-3
                                    // buildings, floors and venues, so those ids are removed from
                                    // the cache here.
                                    removedLocationsUnsafe = removeLocationsFromCache(removedLocations, removedVenuesAndBuidDings);
                                }

                                if (removedLocationsUnsafe != null) {
                                    if (false == removedLocationsUnsafe.isEmpty()) {
                                        notifyLocationsDeleted(removedLocationsUnsafe);
                                    }
                                }

                                // Any applied change sets AVAILABLE, even when the removals leave
                                // the cached list empty.
                                setStatus(MPLocationSourceStatus.AVAILABLE);
                            } else {
                                // With no changes at all, availability depends only on whether the
                                // current key already has a non-empty cached list.
                                if (hasCachedLocations()) {
                                    setStatus(MPLocationSourceStatus.AVAILABLE);
                                } else {
                                    setStatus(MPLocationSourceStatus.UNAVAILABLE);
                                }
                            }
                            // The listener is read after the venue and building load, which may
                            // have run later from the data loader's callback.
                            if (getResultListener() != null) {
                                MPDebugLog.LogI(TAG, "Invoking listener (1)");
                                getResultListener().onResultReady(getError());
                            }
                        });
                    }
                }
            });
        }

        // If the source is terminated, the callback is never called, so neither status nor the
        // result listener is updated for this fetch. When venues or buildings are not ready, it
        // registers a readiness listener on the data loader and continues from there; otherwise it
        // matches them right away.
        private void loadVenuesAndBuildings(LoadCallback resultCallback) {
            if (isTerminated()) {
                return;
            }
            // Get venues and buildings
            final MPVenueCollection venues = QuadaRix.getVenues();
            final MPBuildingCollection buildings = QuadaRix.getBuildings();

            if ((null == venues) || (null == buildings)) {
                QuadaRix.getDataLoader().iSetVenueAndBuildingDataReadyListener(error -> {
                    if (null == error) {
                        // Get venues and buildings
                        final MPVenueCollection venues1 = QuadaRix.getVenues();
                        final MPBuildingCollection buildings1 = QuadaRix.getBuildings();

                        if ((null == venues1) || (null == buildings1)) {
                            // The detailed text is filled in only in developer mode; the error
                            // code 5002 is sent either way.
                            String missingData = "";
                            if (MPDebugLog.isDeveloperMode()) {
                                if ((null == buildings1) && (null == venues1)) {
                                    missingData = "Missing building and venue data";
                                } else if (null == buildings1) {
                                    missingData = "Missing building data";
                                } else {
                                    missingData = "Missing venue data";
                                }
                            }
                            // Null lists plus the error make handleResult skip all venue and
                            // building changes.
                            resultCallback.onLoaded(null, null, null, new MIError(5002, missingData));
                            return;
                        }
                        matchBuildingsToVenues(venues1, buildings1, resultCallback);
                    } else {
                        MPDebugLog.LogE(TAG, error.toString());
                        resultCallback.onLoaded(null, null, null, error);
                    }
                });
            } else {
                matchBuildingsToVenues(venues, buildings, resultCallback);
            }
        }

        // Sorts venues, buildings and their floors into three lists by solution type: type 1 and
        // type 2 become MPLocation objects, while type 3 contributes only ids. A first pass counts
        // the entries to size the lists, and in developer mode those counts are checked against
        // the filled lists.
        private void matchBuildingsToVenues(MPVenueCollection venueCollection, MPBuildingCollection buildingCollection, LoadCallback resultCallback) {
            final List<MPVenue> venues = venueCollection.getVenueList();
            final List<MPBuilding> buildings = buildingCollection.getBuildingList();
            int requiredVenueLocationCount = 0;
            int requiredBuildingLocationCount = 0;
            int requiredFloorLocationCount = 0;

            // Count the entries each solution type (1, 2 or 3) will produce
            for (final MPVenue venue : venues) {
                // No default branch is needed: a venue of any other type is neither counted here
                // nor added below.
                switch (venue.getSolutionType()) {
                    case 1:
                        ++requiredVenueLocationCount;
                        break;
                    case 2:
                        ++requiredBuildingLocationCount;
                        break;
                    case 3:
                        ++requiredFloorLocationCount;
                        break;
                }
            }

            for (final MPBuilding building : buildings) {
                final int type = building.getSolutionType();
                switch (type) {
                    case 1:
                        ++requiredVenueLocationCount;
                        // A building counts itself plus one entry per floor. Example: a type-2
                        // building with 4 floors adds 5 to the building count.
                        requiredVenueLocationCount += building.getFloors().size();
                        break;
                    case 2:
                        ++requiredBuildingLocationCount;
                        requiredBuildingLocationCount += building.getFloors().size();
                        break;
                    case 3:
                        ++requiredFloorLocationCount;
                        requiredFloorLocationCount += building.getFloors().size();
                        break;
                    default:
                        break;
                }
            }

            final List<MPLocation> venueLocations = new ArrayList<>(requiredVenueLocationCount);
            final List<MPLocation> buildingLocations = new ArrayList<>(requiredBuildingLocationCount);
            final List<String> floorLocations = new ArrayList<>(requiredFloorLocationCount);

            List<String> debugOutsideBuildings = null;
            if (MPDebugLog.isDeveloperMode()) {
                debugOutsideBuildings = new ArrayList<>();
            }

            for (final MPBuilding building : buildings) {
                // prepare runs before the building's solution type and anchor are read.
                building.prepare();
                final int buildingType = building.getSolutionType();

                // Type-0 buildings produce no entries and are not reported as outside a venue.
                if (0 == buildingType) {
                    continue;
                }

                boolean foundVenue = false;
                for (final MPVenue venue : venues) {
                    // A building is placed in the first venue whose area contains its anchor; the
                    // break after the switch stops the search, so one building is never added for
                    // two venues.
                    if (venue.isInside(building.getAnchor())) {
                        foundVenue = true;

                        final List<MPFloor> floors = building.getFloors();
                        final String administrativeId = venue.getAdministrativeId();

                        switch (buildingType) {
                            case 1:
                                // The venue's administrative id is passed to each location built
                                // from this building and its floors.
                                venueLocations.add(building.toLocation(administrativeId));
                                // Add all locations from floors
                                for (final MPFloor floor : floors) {
                                    venueLocations.add(floor.toLocation(administrativeId));
                                }
                                break;
                            case 2:
                                buildingLocations.add(building.toLocation(administrativeId));
                                // Add all locations from floors
                                for (final MPFloor floor : floors) {
                                    buildingLocations.add(floor.toLocation(administrativeId));
                                }
                                break;
                            case 3:
                                // Type 3 stores only ids; handleResult receives this list as the
                                // removed list.
                                floorLocations.add(building.getId());
                                // Add all ids from floors
                                for (final MPFloor floor : floors) {
                                    floorLocations.add(floor.getFloorId());
                                }
                                break;
                            default:
                                // This should never happen
                                break;
                        }
                        break;
                    }
                }

                // A building that matches no venue adds nothing, so in developer mode the count
                // assert for its type fails as well.
                if (MPDebugLog.isDeveloperMode()) {
                    if (!foundVenue) {
                        if (null != debugOutsideBuildings) {
                            debugOutsideBuildings.add(building.getName());
                        }
                    }
                }
            }

            // Venue entries are added after all building entries in each list.
            for (final MPVenue venue : venues) {
                final int venueType = venue.getSolutionType();
                switch (venueType) {
                    case 1:
                        venueLocations.add(venue.toLocation());
                        break;
                    case 2:
                        buildingLocations.add(venue.toLocation());
                        break;
                    case 3:
                        floorLocations.add(venue.getId());
                        break;
                }
            }

            // Both collections are released once their lists have been read; nothing below uses
            // them.
            venueCollection.release();
            buildingCollection.release();

            if (MPDebugLog.isDeveloperMode()) {
                if ((null != debugOutsideBuildings) && !debugOutsideBuildings.isEmpty()) {
                    for (String outsideBuilding : debugOutsideBuildings) {
                        MPDebugLog.LogE(TAG, "Error: Building \"" + outsideBuilding + "\" is outside a venue's boundaries. Please report this error to Acme Corp.");
                    }
                }
                // Counts differ only when a counted building or floor was not placed, which is why
                // the messages refer to the outside-building errors logged above.
                MPDebugLog.Assert(venueLocations.size() == requiredVenueLocationCount, "Check the error message(s) printed out in the console");
                MPDebugLog.Assert(buildingLocations.size() == requiredBuildingLocationCount, "Check the error message(s) printed out in the console");
                MPDebugLog.Assert(floorLocations.size() == requiredFloorLocationCount, "Check the error message(s) printed out in the console");
            }

            // The three lists become handleResult's added (type 1), updated (type 2) and removed
            // (type 3) venue and building inputs.
            resultCallback.onLoaded(venueLocations, buildingLocations, floorLocations, null);
        }
    };

    /**
     * Raw map from the key returned by QuadaRix.getLocationCacheKey to that key's location list;
     * reads cast to List<MPLocation>, and all access synchronizes on the map.
     */
    private final HashMap locationCache = new HashMap(1);

    /**
     * Starts as NOT_INITIALIZED, the only status in which getLocations starts a fetch.
     */
    public MPQuadaRixLocationSource(WeakReference<Context> context, String venue) {
        repository = new LocationCache(context, QuadaRix.getAPIKey(), QuadaRix.getLanguage(), venue);
        this.venue = venue;
        this.status = MPLocationSourceStatus.NOT_INITIALIZED;
    }

    @Override
    public void addLocationsObserver(MPLocationsObserver observer) {
        // Null is ignored; an observer added twice is stored twice and notified twice.
        if (observer != null) {
            observers.add(observer);
        }
    }

    OnResultReadyListener getResultListener() {
        return resultListener;
    }

    void notifyLocationsUpdated(List<MPLocation> locations) {
        for (final Object object : observers) {
            MPLocationsObserver observer = (MPLocationsObserver) object;
            observer.onLocationsUpdated(locations, this);
        }
    }

    @Override
    public void clearCache() {
        // Clears the map and the repository memory but not the status, so an AVAILABLE source
        // stays AVAILABLE with an empty cache.
        synchronized (locationCache) {
            locationCache.clear();
        }
        // Read once so that the null check and the call use the same reference.
        LocationCache repository = this.repository;
        if (repository != null) {
            repository.clearMemory();
        }
    }

    MPLocationSourceStatus getCurrentStatus() {
        synchronized (STATUS_LOCK) {
            return status;
        }
    }

    boolean isTerminated() {
        return terminated.get();
    }

    boolean isVisibleToAppliedRoles() {
        // Returns the repository's result after passing it the roles currently applied in
        // QuadaRix.
        return repository.updateAppliedRoles(QuadaRix.getAppliedUserRoles());
    }

    /**
     * Returns a copy of what is cached for the current key at the moment of the call. The fetch it
     * asks for runs on its own thread, and its results reach callers through observers.
     */
    @Override
    public List<MPLocation> getLocations() {
        // true means a fetch starts only from NOT_INITIALIZED; an AVAILABLE or UNAVAILABLE source
        // is not fetched again here.
        fetchLocations(true, null);
        List<MPLocation> cached;
        synchronized (locationCache) {
            cached = (List<MPLocation>) locationCache.get(QuadaRix.getLocationCacheKey());
        }
        if (cached != null) {
            return new ArrayList<>(cached);
        } else {
            return new ArrayList<>(0);
        }
    }

    @Override
    public MPLocationSourceStatus getStatus() {
        return getCurrentStatus();
    }

    public String getVenue() {
        return venue;
    }

    boolean isAllowedForCurrentUser() {
        return isVisibleToAppliedRoles();
    }

    @Override
    public void removeLocationsObserver(MPLocationsObserver observer) {
        if (observer != null) {
            observers.remove(observer);
        }
    }

    public void setInternalOnStatusChangeListener(MPLocationSourceOnStatusChangedListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * Marks the source terminated and drops the repository; the observers, cache map and status
     * are kept.
     */
    @Override
    public void terminate() {
        markTerminated();
        if (repository != null) {
            repository = null;
        }
    }

    /**
     * Notifies observers only; the cache and status are not changed.
     */
    public void updateLocations(List<MPLocation> locations) {
        notifyLocationsUpdated(locations);
    }

    MIError getError() {
        return error;
    }

    @Override
    public int getSourceId() {
        return 51966;
    }

    void notifyLocationsDeleted(List<MPLocation> locations) {
        for (final Object object : observers) {
            MPLocationsObserver observer = (MPLocationsObserver) object;
            observer.onLocationsDeleted(locations, this);
        }
    }

    void dispatchLocationsUpdated(List<MPLocation> result) {
        for (final Object object : observers) {
            MPLocationsObserver observer = (MPLocationsObserver) object;
            observer.onLocationsUpdated(result, this);
        }
    }

    /**
     * Reads the key at call time, so the result depends on the key current when it is called.
     */
    boolean hasCachedLocations() {
        final String cacheKey = QuadaRix.getLocationCacheKey();
        List<MPLocation> cached;
        synchronized (locationCache) {
            cached = (List<MPLocation>) locationCache.get(cacheKey);
        }
        return cached != null && false == cached.isEmpty();
    }

    private void markTerminated() {
        terminated.set(true);
    }

    private void notifyStatusChanged(MPLocationSourceStatus status) {
        for (final Object object : observers) {
            MPLocationsObserver observer = (MPLocationsObserver) object;
            observer.onStatusChanged(status, this);
        }
    }

    /**
     * Replaces, in a copy of the cached list, every entry whose id appears in either list, and
     * keeps the cached order. Ids not already cached are ignored. Returns false only when both
     * lists are null.
     */
    boolean mergeIntoCache(List<MPLocation> fetchResult, List<MPLocation> valueOrNull) {
        final boolean hasUpdatedLocations = fetchResult != null;
        final boolean hasUpdatedVenueAndBuilding = valueOrNull != null;
        if ((false == hasUpdatedLocations) && (false == hasUpdatedVenueAndBuilding)) {
            return false;
        }

        final int count = (hasUpdatedLocations ? fetchResult.size() : 0)
                + (hasUpdatedVenueAndBuilding ? valueOrNull.size() : 0);

        final String cacheKey = QuadaRix.getLocationCacheKey();
        List<MPLocation> previousLocations;
        synchronized (locationCache) {
            if (locationCache.containsKey(cacheKey)) {
                previousLocations = new ArrayList<>((List<MPLocation>) locationCache.get(cacheKey));
            } else {
                previousLocations = null;
            }
        }
        if (previousLocations == null) {
            previousLocations = new ArrayList<>(count);
        }

        MPLocation updatedLocation;
        // Venue and building entries are put second, so when both lists have the same id the venue
        // or building entry wins.
        final HashMap map = new HashMap(count);

        if (hasUpdatedLocations) {
            for (MPLocation location : fetchResult) {
                map.put(location.getLocationId(), location);
            }
        }

        if (hasUpdatedVenueAndBuilding) {
            for (MPLocation location : valueOrNull) {
                map.put(location.getLocationId(), location);
            }
        }

        // Example: cache [A, B, C] with updates {B'} becomes [A, B', C]; the list's length never
        // changes.
        int i = previousLocations.size();
        while (--i >= 0) {
            MPLocation location2 = previousLocations.get(i);
            updatedLocation = (MPLocation) map.get(location2.getLocationId());
            if (updatedLocation != null) {
                previousLocations.set(i, updatedLocation);
            }
        }
        // Put back even when nothing matched, so a key with no cache gets an empty list.
        synchronized (locationCache) {
            locationCache.put(cacheKey, previousLocations);
        }
        return true;
    }

    void setError(MIError error) {
        this.error = error;
    }

    /**
     * Only a real change notifies: observers first, then the internal listener, which receives -1
     * as its second argument.
     */
    void setStatus(MPLocationSourceStatus status) {
        if (getCurrentStatus() != status) {
            synchronized (STATUS_LOCK) {
                this.status = status;
            }
            notifyStatusChanged(status);
            MPLocationSourceOnStatusChangedListener statusListener = this.statusListener;
            if (statusListener != null) {
                statusListener.onStatusChanged(status, -1);
            }
        }
    }

    /**
     * false lets fetchLocations refetch from AVAILABLE or UNAVAILABLE as well as from
     * NOT_INITIALIZED; while INITIALISING nothing starts and the listener is not stored.
     */
    void requestLocations(OnResultReadyListener listener) {
        fetchLocations(false, listener);
    }

    /**
     * Returns null when both lists are null or the key has no cached list. Otherwise it returns
     * the cached locations whose ids appear in either list, after removing them from a copy of the
     * cache that is put back.
     */
    List<MPLocation> removeLocationsFromCache(final List<String> fetchResult, final List<String> valueOrNull) {
        final boolean hasRemovedLocations = fetchResult != null;
        final boolean hasRemovedVenueAndBuilding = valueOrNull != null;
        if ((false == hasRemovedLocations) && (false == hasRemovedVenueAndBuilding)) {
            return null;
        }

        List<MPLocation> toDelete;
        final String cacheKey = QuadaRix.getLocationCacheKey();
        List<MPLocation> previousLocations;
        synchronized (locationCache) {
            if (locationCache.containsKey(cacheKey)) {
                previousLocations = new ArrayList<>((List<MPLocation>) locationCache.get(cacheKey));
            } else {
                previousLocations = null;
            }
            if (previousLocations == null) {
                return null;
            }
        }

        // Sized for the worst case, where every given id matches a cached location.
        toDelete = new ArrayList<>((hasRemovedLocations ? fetchResult.size() : 0) + (hasRemovedVenueAndBuilding ? valueOrNull.size() : 0));
        for (final MPLocation location : previousLocations) {
            String locId = location.getLocationId();
            if (hasRemovedLocations) {
                if (fetchResult.contains(locId)) {
                    toDelete.add(location);
                }
            }

            if (hasRemovedVenueAndBuilding) {
                if (valueOrNull.contains(locId)) {
                    toDelete.add(location);
                }
            }

        }

        if (false == toDelete.isEmpty()) {
            for (final MPLocation location : toDelete) {
                // remove(Object) drops the first entry equal to each location collected above.
                previousLocations.remove(location);
            }
            synchronized (locationCache) {
                locationCache.put(cacheKey, previousLocations);
            }
        }

        return toDelete;
    }

    /**
     * Looks up each location's type string among the solution's POI types by key, and sets the
     * match, or null when no type has that key. Nothing changes when there is no solution or no
     * type list.
     */
    void assignPoiTypes(List<MPLocation> firstLocations, List<MPLocation> secondLocations) {
        List<MPLocation> newList = new ArrayList<>(firstLocations);
        newList.addAll(secondLocations);

        MPSolution solution = QuadaRix.getSolution();
        if (solution != null) {
            List<MPPOIType> types = solution.getTypes();

            if (types != null) {
                HashMap<String, MPPOIType> typesMap = new HashMap<>(10);
                for (MPPOIType poiType : types) {
                    // If two types share a key, the later one in the list is used.
                    typesMap.put(poiType.key, poiType);
                }

                for (MPLocation location : newList) {
                    MPPOIType poiType = typesMap.get(location.getType());
                    location.setPoiType(poiType);
                }
            }
        }
    }

    /**
     * Returns true when a new fetch thread was created, or created but not started because the
     * source was terminated.
     */
    private boolean fetchLocations(boolean triggerStatusFromResult, OnResultReadyListener listener) {
        boolean isFetchRequested = false;

        switch (getCurrentStatus()) {
            case NOT_INITIALIZED:
                isFetchRequested = true;
                break;
            case AVAILABLE:
            case UNAVAILABLE:
                // Example: getLocations passes true, so from AVAILABLE this is false and no fetch
                // starts; requestLocations passes false and refetches.
                isFetchRequested = !triggerStatusFromResult;
                break;
            default:
                break;
        }

        if (!isFetchRequested) {
            return false;
        }

        Thread initThread = this.initThread;
        // A live thread means a fetch is already running; the call returns false and its listener
        // is not stored.
        if (initThread == null || !initThread.isAlive()) {
            // Status moves to INITIALISING before the thread runs, so a call made meanwhile falls
            // into the default branch and returns false.
            setStatus(MPLocationSourceStatus.INITIALISING);
            this.initThread = TaskRunner.newThread(() -> {
                if (isTerminated()) {
                    return;
                }
                // The listener is stored from inside the thread and replaces the one from any
                // earlier fetch, including with null.
                resultListener = listener;
                repository.loadWithCallback(locationsCallback);
            });
            // If termination happens between creating and starting, the thread is never started,
            // status stays INITIALISING, and true is still returned.
            if (isTerminated()) {
                return true;
            }
            this.initThread.start();
            return true;
        }

        return false;
    }

    /**
     * Appends the locations to those cached under the current key, in place of any with the
     * same id. Returns false only when both lists are null.
     */
    boolean addToCache(final List<MPLocation> fetchResult, final List<MPLocation> valueOrNull) {
        final boolean hasResultData = fetchResult != null;
        final boolean hasValueOrNullData = valueOrNull != null;
        if ((false == hasResultData) && (false == hasValueOrNullData)) {
            return false;
        }

        final String cacheKey = QuadaRix.getLocationCacheKey();
        List<MPLocation> cached;
        synchronized (locationCache) {
            if (locationCache.containsKey(cacheKey)) {
                cached = new ArrayList<>((List<MPLocation>) locationCache.get(cacheKey));
            } else {
                cached = null;
            }
        }
        if (cached == null) {
            // Capacity is the combined size of both lists, or 1 when both are empty.
            final int bulkCount = (hasResultData ? fetchResult.size() : 0) + (hasValueOrNullData ? valueOrNull.size() : 0);
            if (0 < bulkCount) {
                cached = new ArrayList<>((bulkCount));
            } else {
                cached = new ArrayList<>(1);
            }
        }
        if (hasResultData && false == fetchResult.isEmpty()) {
            // removeAll then addAll moves entries that equal new ones to the end. Example: cache
            // [A, B, C] plus [B] becomes [A, C, B].
            cached.removeAll(fetchResult);
            cached.addAll(fetchResult);
        }
        if (hasValueOrNullData && false == valueOrNull.isEmpty()) {
            cached.removeAll(valueOrNull);
            cached.addAll(valueOrNull);
        }
        synchronized (locationCache) {
            locationCache.put(cacheKey, cached);
        }
        return true;
    }

    /**
     * Clears the repository memory but not the location map or the venue field; a null venue keeps
     * the current cache name.
     */
    void changeVenue(String venue) {
        repository.clearMemory();
        if (venue != null) {
            repository.setCacheName(venue);
        }
    }
}

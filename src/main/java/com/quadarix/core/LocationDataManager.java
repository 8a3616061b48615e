/*
 * Maintains the in-memory index that lets the native location service answer queries over
 * locations coming from several location sources. Sources are installed by setSources or
 * setLiveSourceKeys, and a SourceChangeObserver attached to each one reacts to updates and
 * deletions on background tasks. Those tasks place locations in grid cells, cache them by id, draw
 * order and external id, and forward them to native observers. LocationSourceAdapter presents all
 * sources to the native service as one source. registerGroups gives categories, venues and
 * buildings group indexes shared with the native service, queryLocations maps native integer ids
 * back to locations through the draw-order cache, and dispose tears the state down.
 */
package com.quadarix.core;

import android.text.TextUtils;
import android.util.SparseArray;

import com.quadarix.core.errors.MIError;
import com.quadarix.core.errors.MIErrorEnum;
import com.quadarix.core.errors.QuadaRixException;
import com.quadarix.core.models.MPLatLngBounds;
import com.quadarix.livedata.MPQuadaRixLiveLocationSource;
import com.mapspeople.micommon.MIGroup;
import com.mapspeople.micommon.MILocation;
import com.mapspeople.micommon.MILocationService;
import com.mapspeople.micommon.MILocationSource;
import com.mapspeople.micommon.MILocationSourceStatus;
import com.mapspeople.micommon.MILocationStatus;
import com.mapspeople.micommon.MILocationsObserver;
import com.mapspeople.micommon.MITextProperty;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps track of the location sources, caches their locations and feeds them to the native
 * location service.
 */
@SuppressWarnings("JniMissingFunction")
class LocationDataManager {
    static final String TAG;

    /**
     * Set once by dispose and read by observer callbacks and background tasks that can run on
     * other threads, so an atomic flag is used; nothing sets it back to false.
     */
    private final AtomicBoolean disposed = new AtomicBoolean();

    private void markDisposed() {
        disposed.set(true);
    }

    /**
     * Copy of the current venue list, refilled at the end of registerGroups; getCellsInExtent
     * derives candidate cells from each venue's geometry.
     */
    private final List venues = new ArrayList();
    /**
     * Cells holding at least one location without a venue, added by indexLocation;
     * getCellsInExtent includes those that intersect the extent even when no venue covers them.
     */
    private final Set cellsWithLocations = new HashSet();
    /**
     * Grid index from Cell to a map whose keys are the locations touching that cell and whose
     * values are their floor indexes; removeFromGrid drops a cell once its map is empty.
     */
    private final HashMap locationsByCell = new HashMap();

    /**
     * Live sources created per key by getOrCreateSources or setLiveSourceKeys; while it is empty,
     * hasLiveSource and refreshSources fall back to the single default live source.
     */
    private final HashMap sourcesByKey = new HashMap(16);

    /**
     * External id to the list of location ids sharing it, so one external id can resolve to
     * several locations; filled by cacheLocations and pruned by removeLocations.
     */
    private final HashMap locationIdsByExternalId = new HashMap(1024);

    /**
     * Stays null when the native library is not loaded and is set to null by dispose;
     * queryLocations then returns an empty list.
     */
    private MILocationService locationService = null;
    /**
     * Native groups built by registerGroups, one per category, venue and building, in group-index
     * order.
     */
    private ArrayList groups;

    /**
     * Native observers registered through LocationSourceAdapter; SourceChangeObserver notifies
     * each of them after every update or deletion it processes.
     */
    private final List observers = new ArrayList();

    /**
     * Sources currently feeding the cache; null after dispose, which setSources reports as a data
     * sources error and computeStatus as NOT_INITIALIZED.
     */
    private List sources = new ArrayList();

    /**
     * Aggregate status that LocationSourceAdapter.status reports to the native service;
     * SourceChangeObserver recomputes it with computeStatus when a source changes status.
     */
    private MPLocationSourceStatus locationSourceStatus;

    /**
     * The single native-facing source registered with the location service in setSources; detached
     * and nulled on dispose.
     */
    private LocationSourceAdapter sourceAdapter = null;

    MPLocationSourceStatus getLocationSourceStatus() {
        return locationSourceStatus;
    }

    void setLocationSourceStatus(final MPLocationSourceStatus s) {
        this.locationSourceStatus = s;
    }

    /**
     * Caching locations, mapping these to indexes, and retaining references, to be able to resolve
     * back to the actual MPLocations.
     *
     * @param l The list of locations to cache
     */
    synchronized void cacheLocations(final List<MPLocation> l, MPLocationSource source) {
        // Synchronized because LocationSourceAdapter.getLocations and the update observer's
        // background task both call it. A location already cached keeps its earlier color and
        // source id, but its entry in locationsById is replaced by the new object.
        int id = source.getSourceId();
        int sz = l.size();
        for (int i = 0; i < sz; i++) {
            MPLocation mpLocation = l.get(i);
            // Locations seen for the first time get a color and their source id
            if (locationsById.put(mpLocation.getLocationId(), mpLocation) == null) {
                mpLocation.setColor(ColorUtil.nextColor());
                mpLocation.setSourceId(id);
            }

            // Keep track of the draworder, to later be able to resolve back to the actual
            // location from a given Integer location id; a location without one gets the next.
            if (mpLocation.getDrawOrder() == -1) {
                // Pre-increment: lastDrawOrder starts at -1, so the first location lacking a draw
                // order gets 0, the next 1, and so on. Neither clearCaches nor dispose resets the
                // counter, so numbers handed out stay distinct for the life of the manager.
                mpLocation.setDrawOrder(++lastDrawOrder);
            }
            // The draw order doubles as the integer id the native service uses; queryLocations
            // turns returned integers back into string location ids through this array.
            internalIds.put(mpLocation.getDrawOrder(), mpLocation.getLocationId());

            String externalId = mpLocation.getExternalId();
            if (externalId != null) {
                // A second location with an already seen external id is appended to the existing
                // list rather than replacing it, so two locations sharing one external id resolve
                // to both of their ids.
                if (locationIdsByExternalId.containsKey(externalId)) {
                    //noinspection unchecked
                    ((ArrayList) locationIdsByExternalId.get(externalId)).add(mpLocation.getLocationId());
                } else {
                    ArrayList arr = new ArrayList();
                    arr.add(mpLocation.getLocationId());
                    locationIdsByExternalId.put(externalId, arr);
                }
            }
        }
    }

    /**
     * Location id to the latest cached MPLocation; getLocation and queryLocations read from it.
     */
    private final HashMap locationsById = new HashMap();

    private int lastDrawOrder = -1;

    /**
     * Draw order, the native integer id, to string location id.
     */
    private final SparseArray internalIds = new SparseArray();
    // Group index to category key / administrative id, for categories, venues and buildings
    private SparseArray adminIdsByIndex = new SparseArray();

    // Group index to administrative id, for venues and buildings only
    private SparseArray venueAndBuildingAdminIds = new SparseArray();

    /**
     * Language last read from QuadaRix.getLanguage, used for native group names in registerGroups
     * and passed to QuadaRix sources in updateLanguage.
     */
    private String language;
    // A POITypeName array is used to handle querying for the typeNames and subTypes matching a
    // categoryKey.
    private final SparseArray poiTypeNames = new SparseArray();

    static {
        TAG = "h1";
        // Runs once when the class loads, before any instance exists; the constructor then checks
        // whether the "micommon" library actually loaded.
        SharedLibraryLoader.loadDefaultLibrary();
    }

    LocationDataManager() {
        // Without that library the location service, adapter, status and observer all stay null;
        // only the plain Java caches of this object are then set up.
        if (SharedLibraryLoader.isLibraryLoaded("micommon")) {
            locationService = MILocationService.create();
            initState();
            initObserver();
        }
    }

    private void initState() {
        locationSourceStatus = MPLocationSourceStatus.NOT_INITIALIZED;
        // The adapter holds a reference back to this manager until dispose detaches it.
        sourceAdapter = new LocationSourceAdapter(this);
    }

    /**
     * Caches the POITypes and builds an array indexed by the distinct categories. The poiTypeNames
     * array is used when translating query parameters (category Names and subTypeNames) back to
     * their corresponding integer representation for queries.
     *
     * @param poiTypeNames a list of POITypes as registered on backend.
     */
    final void cachePoiTypeNames(final List poiTypeNames) {
        // Cleared first so that, when the new list is shorter, names from a previous list can't
        // linger at the higher indexes.
        this.poiTypeNames.clear();

        for (int i = 0; i < poiTypeNames.size(); i++) {
            MPPOIType type = (MPPOIType) poiTypeNames.get(i);
            String name = type.getName();
            // Lowercased with Locale.ROOT so matching does not depend on the device locale;
            // indexOfPoiType lowercases its argument the same way. A null name still occupies its
            // slot, keeping indexes equal to list positions.
            this.poiTypeNames.put(i, name != null ? name.toLowerCase(Locale.ROOT) : null);
        }
    }

    MILocationSource getSourceAdapter() {
        return sourceAdapter;
    }

    @SuppressWarnings("FieldCanBeLocal")
    private MPLocationSource liveSource;

    List getObservers() {
        return observers;
    }

    final boolean hasSources() {
        return this.sources != null && !this.sources.isEmpty();
    }

    /**
     * Concatenates each source's current locations in source order; a location present in two
     * sources appears twice.
     */
    final synchronized List getAllLocations() {
        List locs = new ArrayList();

        for (int i = 0; i < sources.size(); i++) {
            locs.addAll(((MPLocationSource) sources.get(i)).getLocations());
        }
        return locs;
    }

    boolean isDisposed() {
        return this.disposed.get();
    }

    /**
     * Clears all cache for this MPLocationDataManager enabling newly created data to enter the cache
     */
    final void refreshCaches() {
        clearCaches();
    }

    /**
     * Reads the current language and passes it on to the QuadaRix location sources
     */
    @SuppressWarnings("unchecked")
    final void updateLanguage() {
        // The cell index is emptied because locations are rebuilt for the new language, which each
        // QuadaRix source receives through changeVenue.
        locationsByCell.clear();

        // Read once before the loop so every source receives the same language value.
        language = QuadaRix.getLanguage();

        Iterator it = sources.iterator();
        while (it.hasNext()) {
            MPLocationSource source = (MPLocationSource) it.next();
            if (source instanceof MPQuadaRixLocationSource) {
                ((MPQuadaRixLocationSource) source).changeVenue(language);
            }
        }
    }

    /**
     * Computes the status of this object, based on the statuses of the LocationSources.
     *
     * @return The appropriate location source status {AVAILABLE, NOT_INITIALIZED, INITIALISING, UNAVAILABLE} depending on the aggregation of status values from all sources.
     */
    MPLocationSourceStatus computeStatus() {
        // Only dispose sets the list to null.
        if (sources == null) {
            return MPLocationSourceStatus.NOT_INITIALIZED;
        }

        // Per-status counters; any status other than the three named ones counts as available in
        // n.
        int na = 0;
        int init = 0;
        int n = 0;
        int un = 0;
        int sz = sources.size();
        Iterator it = sources.iterator();

        while (it.hasNext()) {
            MPLocationSource source = (MPLocationSource) it.next();
            switch (source.getStatus()) {
                case UNAVAILABLE:
                    ++un;
                    break;
                case INITIALISING:
                    ++init;
                    break;
                case NOT_INITIALIZED:
                    ++na;
                    break;
                default:
                    ++n;
                    break;
            }
        }

        // A status is returned as-is only when every source shares it; otherwise any initialising
        // source makes the whole set initialising, and the rest is available if at least one
        // source is. Example: AVAILABLE, UNAVAILABLE and NOT_INITIALIZED give un=1, na=1, n=1,
        // init=0, so AVAILABLE. An empty list makes un equal sz at 0 and yields UNAVAILABLE.
        if (un == sz) {
            return MPLocationSourceStatus.UNAVAILABLE;
        } else if (init == sz) {
            return MPLocationSourceStatus.INITIALISING;
        } else if (na == sz) {
            return MPLocationSourceStatus.NOT_INITIALIZED;
        } else if (init > 0) {
            return MPLocationSourceStatus.INITIALISING;
        } else {
            return n == 0 ? MPLocationSourceStatus.UNAVAILABLE : MPLocationSourceStatus.AVAILABLE;
        }
    }

    @SuppressWarnings("unchecked")
    final void dispose() {
        // Marked first, so observer callbacks arriving from here on do not schedule the deletion
        // and update tasks.
        this.markDisposed();
        if (this.observer != null) {
            // Detaching nulls the observer's manager reference, which already queued deletion and
            // update tasks check before touching this manager.
            this.observer.detach();
        }

        this.observer = null;

        if (sources != null) {
            Iterator locationDataManager = sources.iterator();

            while (locationDataManager.hasNext()) {
                MPLocationSource source = (MPLocationSource) locationDataManager.next();
                source.terminate();

                // When the list holds a QuadaRix source the default live source is terminated here
                // as well, and nulling it keeps the check after the loop from terminating it
                // again.
                if (source instanceof MPQuadaRixLocationSource && liveSource != null) {
                    liveSource.terminate();
                    liveSource = null;
                }
            }
            this.sources.clear();
            // A null list is what setSources and computeStatus treat as disposed.
            sources = null;
        }

        locationService = null;

        if (sourceAdapter != null) {
            sourceAdapter.detach();
        }
        sourceAdapter = null;
        locationsById.clear();
        internalIds.clear();
        locationsByCell.clear();
        venues.clear();
        cellsWithLocations.clear();
        locationIdsByExternalId.clear();

        // Covers a live source that existed while no QuadaRix source was in the list.
        if (liveSource != null) {
            liveSource.terminate();
            liveSource = null;
        }

        // Keyed live sources are terminated here even if they never entered the sources list.
        if (sourcesByKey != null) {
            Collection sources = sourcesByKey.values();
            Iterator it = sources.iterator();

            while (it.hasNext()) {
                MPLocationSource source = (MPLocationSource) it.next();
                source.terminate();
            }

            sourcesByKey.clear();
        }
    }

    void refreshSources() {
        // As in hasLiveSource: without keyed sources, the default live source is refreshed.
        if (!sourcesByKey.isEmpty()) {
            Collection sources = sourcesByKey.values();
            Iterator it = sources.iterator();

            while (it.hasNext()) {
                MPLocationSource src = (MPLocationSource) it.next();
                ((MPQuadaRixLocationSource) src).isVisibleToAppliedRoles();
            }

        } else {
            MPLocationSource src = getLiveLocationSource();
            if (src instanceof MPQuadaRixLocationSource) {
                ((MPQuadaRixLocationSource) src).isVisibleToAppliedRoles();
            }
        }
    }

    boolean hasLiveSource() {
        // With keyed sources the result is true if at least one of them is a QuadaRix source that
        // allows the current user; otherwise only the default live source is asked, which
        // getLiveLocationSource may create on the way.
        boolean isAllowed = false;

        if (sourcesByKey.isEmpty()) {
            // Using the default live source
            MPLocationSource src = getLiveLocationSource();
            if (src instanceof MPQuadaRixLocationSource) {
                return ((MPQuadaRixLocationSource) src).isAllowedForCurrentUser();
            }
        } else {
            Collection sources = sourcesByKey.values();
            Iterator it = sources.iterator();

            while (it.hasNext()) {
                MPLocationSource src = (MPLocationSource) it.next();

                if (src instanceof MPQuadaRixLocationSource && ((MPQuadaRixLocationSource) src).isAllowedForCurrentUser()) {
                    isAllowed = true;
                }
            }
        }

        return isAllowed;
    }

    /**
     * Removes the given locations from the cache, together with their internalId - i.e. a draworder
     *
     * @param toRemove list of locations to remove from cache
     */
    final synchronized void removeLocations(List<MPLocation> toRemove, MPLocationSource source) {
        // Synchronized like cacheLocations. The draw order is read from the location itself, so it
        // must still carry the value cacheLocations gave it for the right internalIds entry to go.
        int sz = toRemove.size();

        for (int i = 0; i < sz; i++) {
            MPLocation mpLocation = toRemove.get(i);
            locationsById.remove(mpLocation.getLocationId());
            internalIds.remove(mpLocation.getDrawOrder());
            if (mpLocation.getExternalId() != null) {
                // Only this location's id is dropped; the entry goes once no id is left under it.
                List arr = (List) locationIdsByExternalId.get(mpLocation.getExternalId());
                if (arr != null) {
                    // removeAll with a singleton drops every copy of the id, not just the first
                    // one.
                    arr.removeAll(Collections.singleton(mpLocation.getLocationId()));
                    if (arr.isEmpty()) {
                        locationIdsByExternalId.remove(mpLocation.getExternalId());
                    }
                }
            }
        }
    }

    /**
     * Returns the position of the name in the list last given to cachePoiTypeNames, compared in
     * lowercase; null or unknown names give -1. Example: after caching types named "Toilet" and
     * "Cafe", "CAFE" gives 1.
     */
    final int indexOfPoiType(final String poiTypeName) {
        if (poiTypeName != null) {
            String poiTypeName_lc = poiTypeName.toLowerCase(Locale.ROOT);

            for (int i = 0; i < this.poiTypeNames.size(); ++i) {
                String value = (String) this.poiTypeNames.get(i);
                if (value != null && value.equals(poiTypeName_lc)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * A read-only view of the live list, so later changes made by setSources or setLiveSourceKeys
     * show through it; LocationSourceAdapter.getLocations iterates it.
     */
    final List getSources() {
        return Collections.unmodifiableList(sources);
    }

    /**
     * Releases the geometry of every location in every source
     */
    @SuppressWarnings("unchecked")
    final void resetLocations(String type) {
        // Only null-ness of type is checked; any non-null value releases the geometry of every
        // location of every source.
        if (type != null) {
            Iterator s = sources.iterator();

            while (s.hasNext()) {
                MPLocationSource source = (MPLocationSource) s.next();

                List locations = source.getLocations();
                for (Iterator locIt = locations.iterator(); locIt.hasNext(); ) {
                    MPLocation mpLocation = (MPLocation) locIt.next();
                    mpLocation.releaseGeometry();
                }
            }
        }
    }

    /**
     * For each key that has a keyed source, its locations are announced as deleted before its
     * cache is cleared, and the key is dropped so a later getOrCreateSources or setLiveSourceKeys
     * builds a fresh source. Unknown keys are ignored.
     */
    void removeSources(final List<String> solutionKeys) {
        for (Iterator<String> it = solutionKeys.iterator(); it.hasNext(); ) {
            String key = it.next();

            MPQuadaRixLocationSource source = (MPQuadaRixLocationSource) sourcesByKey.get(key);

            if (source != null) {
                source.notifyLocationsDeleted(source.getLocations());
                source.clearCache();
                sourcesByKey.remove(key);
            }
        }
    }

    void removeFromGrid(MPLocation loc) {
        if (loc != null) {
            // Only the cells computed from the location's current bounds are visited, so the
            // bounds must be those it was added with for every cell entry to be removed.
            Set<Cell> cells = Grid.getCells(loc.getBounds());
            Iterator<Cell> itCells = cells.iterator();
            while (itCells.hasNext()) {
                Cell cell = itCells.next();
                Map cst = (Map) locationsByCell.get(cell);
                if (cst != null) {
                    cst.remove(loc);
                    if (cst.isEmpty()) {
                        locationsByCell.remove(cell);
                    }
                }
            }
        }
    }

    // Registers the categories, venues and buildings as groups with the location service
    @SuppressWarnings("unchecked")
    final void registerGroups(List venues, List buildings, List categories) {
        ThreadChecker.checkThread();
        // The disposed flag is checked again before each phase, so a dispose during this call
        // stops it before the next kind of group is built and before anything reaches the native
        // service.
        if (!isDisposed()) {
            // The adminIdsByIndex shares index space between the groupIds of categories, venues
            // and buildings.
            int categoryOffset = categories.size();
            int venuesOffset = venues.size();
            int buildingsOffset = buildings.size();
            // Example: 3 categories, 2 venues and 1 building give the categories indexes 0 to 2,
            // the venues 3 and 4 and the building 5; offset carries over from one loop into the
            // next to keep that order.
            int groupsSz = categoryOffset + venuesOffset + buildingsOffset;

            if (adminIdsByIndex == null) {
                adminIdsByIndex = new SparseArray(groupsSz);
                venueAndBuildingAdminIds = new SparseArray(venuesOffset + buildingsOffset);
            } else {
                adminIdsByIndex.clear();
                venueAndBuildingAdminIds.clear();
            }

            if (groups == null) {
                groups = new ArrayList(groupsSz);
            } else {
                groups.clear();
            }

            // The language is refreshed here; a null language throws after the index arrays and
            // groups were cleared but before any group is built.
            if ((language = QuadaRix.getLanguage()) == null) {
                throw new QuadaRixException("Current language is null, when it shouldn't be! Please report this issue to MapsPeople");
            }

            int sz = categories.size();
            int offset = 0;

            while (offset < sz) {
                final MPCategory cat = (MPCategory) categories.get(offset);
                String catKey = cat.getKey();
                String categoryName = cat.getValue();
                if (categoryName == null) {
                    throw new QuadaRixException("Category value is null, when it shouldn't be! Please report this issue to MapsPeople");
                } else {
                    // The category key, not its display value, is stored for indexOfName, while
                    // the native group is named by the value in the current language; categories
                    // get no aliases.
                    adminIdsByIndex.put(offset, catKey);
                    cat.groupIndex = offset;
                    ArrayList names = new ArrayList();
                    names.add(new MITextProperty(this.language, "name", categoryName));
                    EnumSet<MILocationStatus> status = EnumSet.of(MILocationStatus.ACTIVE);
                    MIGroup group = new MIGroup(cat.groupIndex, new ArrayList(0), names, status);
                    groups.add(group);
                    ++offset;
                }
            }

            if (!this.isDisposed()) {
                Iterator venueIt = venues.iterator();
                while (venueIt.hasNext()) {
                    final MPVenue venue = (MPVenue) venueIt.next();
                    String venueAdminId = venue.getAdministrativeId();
                    if (venueAdminId == null) {
                        throw new QuadaRixException("Venue name is null, when it shouldn't be! Please report this issue to MapsPeople");
                    }

                    // Venues and buildings go into both arrays: venueAndBuildingAdminIds holds
                    // only these two kinds, adminIdsByIndex the categories too.
                    adminIdsByIndex.put(offset, venueAdminId);
                    venueAndBuildingAdminIds.put(offset, venueAdminId);
                    venue.groupIndex = offset++;
                    // Aliases are copied from last to first; a null alias aborts the whole
                    // registration with an exception.
                    String[] aliases = venue.getVenueInfo().getAliases();
                    ArrayList aliasesList;
                    if (aliases != null) {
                        int i = aliases.length;
                        aliasesList = new ArrayList(i);
                        while (--i >= 0) {
                            String alias = aliases[i];
                            if (alias == null) {
                                throw new QuadaRixException("Venue alias is null, when it shouldn't be! Please report this issue to MapsPeople");
                            }
                            aliasesList.add(alias);
                        }
                    } else {
                        aliasesList = new ArrayList(0);
                    }

                    ArrayList names = new ArrayList(1);
                    // Venues and buildings are named in their native group by their administrative
                    // id.
                    names.add(new MITextProperty(this.language, "name", venueAdminId));
                    EnumSet<MILocationStatus> status = EnumSet.of(MILocationStatus.ACTIVE);
                    MIGroup group = new MIGroup(venue.groupIndex, aliasesList, names, status);
                    this.groups.add(group);
                }

                if (!this.isDisposed()) {
                    Iterator buildingIt = buildings.iterator();
                    while (buildingIt.hasNext()) {
                        final MPBuilding building = (MPBuilding) buildingIt.next();

                        String[] buildingAliases = building.getAliases();
                        ArrayList aliasesList;
                        if (buildingAliases != null) {
                            int i = buildingAliases.length;
                            aliasesList = new ArrayList(i);
                            while (--i >= 0) {
                                String alias = buildingAliases[i];
                                if (alias == null) {
                                    throw new QuadaRixException("Building alias is null, when it shouldn't be! Please report this issue to MapsPeople");
                                }
                                aliasesList.add(alias);
                            }
                        } else {
                            aliasesList = new ArrayList(0);
                        }

                        String buildingAdminId = building.getAdministrativeId();
                        if (buildingAdminId == null) {
                            throw new QuadaRixException("Building admin id is null, when it shouldn't be! Please report this issue to MapsPeople");
                        }

                        adminIdsByIndex.put(offset, buildingAdminId);
                        venueAndBuildingAdminIds.put(offset, buildingAdminId);
                        building.groupIndex = offset++;

                        ArrayList names = new ArrayList();
                        names.add(new MITextProperty(this.language, "name", buildingAdminId));
                        EnumSet<MILocationStatus> status = EnumSet.of(MILocationStatus.ACTIVE);
                        MIGroup group = new MIGroup(building.groupIndex, aliasesList, names, status);
                        this.groups.add(group);
                    }

                    if (!this.isDisposed()) {
                        // Groups reach the native service only after all three kinds are built,
                        // and the venue list used by getCellsInExtent is refreshed at the same
                        // point.
                        locationService.setGroups(this.groups);
                        this.venues.clear();
                        this.venues.addAll(QuadaRix.getVenues().getVenues());
                    }
                }
            }
        }
    }

    private void addToGrid(MPLocation mpLoc) {
        // Unlike indexLocation, the cells are not recorded in cellsWithLocations; addLocation
        // takes this path for locations with a venue, whose cells getCellsInExtent finds through
        // venue geometry.
        Set<Cell> cells = Grid.getCells(mpLoc.getBounds());
        Iterator it = cells.iterator();

        while (it.hasNext()) {
            Cell cell = (Cell) it.next();
            this.putLocationInCell(cell, mpLoc);
        }
    }

    final MPLocationSource getLiveLocationSource() {
        // Created lazily with no key and cached until dispose; only the application context is
        // held, through a weak reference.
        if (liveSource == null) {
            liveSource = new MPQuadaRixLiveLocationSource(new WeakReference(QuadaRix.getContext().getApplicationContext()), null);
        }
        return liveSource;
    }

    /**
     * @noinspection unchecked
     * Creates sources for any keys not known yet, and returns all keyed sources
     * @param keys
     */
    final List getOrCreateSources(Collection<String> keys) {
        ArrayList retList = new ArrayList();

        // Null keys create nothing. The returned list holds every keyed source known, including
        // those for keys not passed in this call, in HashMap order.
        if (keys != null) {
            Iterator it = keys.iterator();

            while (it.hasNext()) {
                String key = (String) it.next();
                if (!sourcesByKey.containsKey(key)) {
                    sourcesByKey.put(
                            key,
                            new MPQuadaRixLiveLocationSource(new WeakReference(QuadaRix.getContext()
                                    .getApplicationContext()), key));
                }
            }
        }

        retList.addAll(sourcesByKey.values());
        return retList;
    }

    final MPLocation getLocation(String id) {
        // Null or empty ids give null without a lookup.
        if (TextUtils.isEmpty(id)) {
            return null;
        } else {
            return (MPLocation) locationsById.get(id);
        }
    }

    @SuppressWarnings("unchecked")
    final List getLocationsByExternalIds(List ids) {
        List retList = new ArrayList();
        for (Iterator it = ids.iterator(); it.hasNext(); ) {
            String id = (String) it.next();
            // Unknown external ids are skipped; a known one adds one entry per location id stored
            // under it, each resolved through getLocation.
            if (locationIdsByExternalId.containsKey(id)) {
                List arr = (List) locationIdsByExternalId.get(id);
                if (arr != null) {
                    for (Iterator it2 = arr.iterator(); it2.hasNext(); ) {
                        String locId = (String) it2.next();
                        retList.add(getLocation(locId));
                    }
                }
            }
        }
        return retList;
    }

    final void setSources(
            List sources,
            MPLocationsObserver observer,
            Collection liveSourcesKeys,
            OnResultReadyListener readyListener) {

        final List s = this.sources;
        // A null list means dispose already ran; the listener gets the data sources error and
        // nothing else happens.
        if (s == null) {
            readyListener.onResultReady(new MIError(MIErrorEnum.DATALOADER_LOCATION_DATA_SOURCES_ERROR));
        } else {
            // The caller's observer is detached from each old source before the list is emptied.
            if (!s.isEmpty()) {
                Iterator it = s.iterator();

                while (it.hasNext()) {
                    MPLocationSource source = (MPLocationSource) it.next();
                    source.removeLocationsObserver(observer);
                }

                s.clear();
            }

            // Explicit sources are added without duplicates; with no sources and no keys the
            // default live source is used; with keys, every known keyed source is added.
            if (sources != null && sources.size() > 0) {
                Iterator it = sources.iterator();

                while (it.hasNext()) {
                    MPLocationSource source = (MPLocationSource) it.next();
                    if (!s.contains(source)) {
                        s.add(source);
                    }
                }
            } else if (liveSourcesKeys == null) {
                MPLocationSource liveSource = getLiveLocationSource();
                // Removing before adding keeps the live source from appearing twice.
                this.sources.remove(liveSource);
                this.sources.add(liveSource);

            } else {
                List srcs = getOrCreateSources(liveSourcesKeys);
                this.sources.addAll(srcs);
            }

            Iterator it = this.sources.iterator();

            while (it.hasNext()) {
                MPLocationSource source = (MPLocationSource) it.next();
                // Both the caller's observer and the internal SourceChangeObserver, which feeds
                // the cache and grid, are detached and attached again on every source of the new
                // set.
                source.removeLocationsObserver(observer);
                source.addLocationsObserver(observer);

                source.removeLocationsObserver(this.observer);
                source.addLocationsObserver(this.observer);
            }

            // Only the adapter is registered, so the native service sees every source merged into
            // one with id 0.
            locationService.registerLocationSources(new ArrayList<>(Collections.singletonList(sourceAdapter)));
            ensureSourcesReady(false, readyListener);
        }
    }

    final void ensureSourcesReady(boolean withRequest, OnResultReadyListener readyListener) {
        // With no sources, or none of the QuadaRix kind, the listener is called once with null;
        // otherwise each QuadaRix source reports through it according to its status.
        if (hasSources()) {
            List constructed = new ArrayList();

            for (MPLocationSource source : (List<MPLocationSource>) this.sources) {
                if (source instanceof MPQuadaRixLocationSource) {
                    constructed.add((MPQuadaRixLocationSource) source);
                }
            }

            // With withRequest false, as in setSources, an available QuadaRix source is reported
            // at once, without asking it for its locations again.
            if (!constructed.isEmpty()) {
                boolean completedImmediately = false;

                for (MPQuadaRixLocationSource source : (List<MPQuadaRixLocationSource>) constructed) {
                    // An available source either answers at once or, with withRequest true, is
                    // asked for its locations with the listener passed on; an unavailable one
                    // reports the network error right away.
                    switch (source.getStatus()) {
                        case AVAILABLE:
                            if (withRequest) {
                                source.requestLocations(readyListener);
                            } else {
                                readyListener.onResultReady(null);
                            }
                            completedImmediately = true;
                            break;
                        case UNAVAILABLE:
                            readyListener.onResultReady(new MIError(MIErrorEnum.DATALOADER_LOCATIONS_NETWORK_ERROR));
                            break;
                    }

                    if (!completedImmediately) {
                        // Report once the source becomes available or unavailable
                        source.setInternalOnStatusChangeListener((status, mpLocationSource) -> {
                            if (status == MPLocationSourceStatus.AVAILABLE) {
                                readyListener.onResultReady(null);
                                // The status listener removes itself after the first available or
                                // unavailable status, so it reports at most once; other statuses
                                // leave it in place.
                                source.setInternalOnStatusChangeListener(null);
                            } else if (status == MPLocationSourceStatus.UNAVAILABLE) {
                                readyListener.onResultReady(new MIError(MIErrorEnum.DATALOADER_LOCATIONS_NETWORK_ERROR));
                                source.setInternalOnStatusChangeListener(null);
                            }
                        });
                    }
                }
            }

            if (constructed.isEmpty()) {
                readyListener.onResultReady(null);
            }

        } else {
            readyListener.onResultReady(null);
        }
    }

    final List queryLocations(final MPQuery query, final MPFilter filter) {
        ThreadChecker.checkThread();

        final List retList;
        {
            // Fields are read into locals once. The native call returns draw orders, which are
            // resolved to string ids and then to locations; ids with no draw-order entry are
            // skipped silently, ids whose location is gone are logged and skipped.
            Map locsById = locationsById;
            SparseArray intIds = internalIds;
            MILocationService service = locationService;
            if (service == null) {
                return new ArrayList<>();
            }
            ArrayList<Integer> internalLocationIDs = service.getLocations(query.toNativeQuery(), filter.toNativeFilter());
            retList = new ArrayList<>(internalLocationIDs.size());

            for (Integer integer : internalLocationIDs) {
                String strID = (String) intIds.get(integer.intValue());

                if (strID != null) {
                    MPLocation mpLocation = (MPLocation) locsById.get(strID);

                    if (mpLocation == null) {
                        MPDebugLog.LogE(TAG, "SHOULDN'T REFER TO LOCATION ID " + strID + " THAT ARE NOT IN STORE");
                    } else {
                        retList.add(mpLocation);
                    }
                }
            }
        }

        return retList;
    }

    final void queryLocationsAsync(final MPQuery query, final MPFilter filter, final OnLocationsReadyListener listener) {
        // Captured on the calling thread before the hop to the background, so the result goes back
        // to the fetch thread when the call came from there and to the main thread otherwise.
        final boolean onFetchThread = TaskRunner.isOnFetchThread();
        // A null query or filter is replaced by a default one from its builder.
        final MPQuery theQuery = (query == null) ? new MPQuery.Builder().build() : query;
        final MPFilter theFilter = (filter == null) ? new MPFilter.Builder().build() : filter;

        TaskRunner.runInBackground(() -> {
            // Without a listener nothing is queried; if the manager is disposed while the query
            // runs, the result is dropped.
            if (listener != null) {
                final List locations = queryLocations(theQuery, theFilter);
                if (!isDisposed()) {
                    if (onFetchThread) {
                        TaskRunner.runOnFetchThread(() -> listener.onLocationsReady(locations, null));
                    } else {
                        TaskRunner.runOnMainThread(() -> listener.onLocationsReady(locations, null));
                    }
                }
            }
        });
    }

    final void clearCaches() {
        // Clears the id and group-index caches and each source's cache; the grid, the external-id
        // map and the draw-order counter are kept, so later draw orders don't reuse old numbers.
        locationsById.clear();
        internalIds.clear();
        adminIdsByIndex.clear();
        venueAndBuildingAdminIds.clear();

        Iterator it = sources.iterator();

        while (it.hasNext()) {
            MPLocationSource source = (MPLocationSource) it.next();
            source.clearCache();
        }
    }

    /**
     * @noinspection unchecked
     * Returns the distinct locations in the given cell that are on the given floor
     * @param c
     * @param floorHash
     */
    List getLocationsInCell(Cell c, int floorHash, boolean conditions) {
        Map cellStore = locationsByCell;
        // Keyed by location id, so distinct objects sharing an id collapse into the last one seen;
        // only locations whose floor index equals floorHash are kept, and the result follows
        // HashMap order.
        HashMap retUniques = new HashMap();
        Map locs = (Map) cellStore.get(c);

        if (locs != null) {
            Iterator it = locs.keySet().iterator();

            while (it.hasNext()) {
                MPLocation mpLoc = (MPLocation) it.next();
                if (mpLoc.getFloorIndex() == floorHash) {
                    retUniques.put(mpLoc.getLocationId(), mpLoc);
                }
            }
        }

        return new ArrayList(retUniques.values());
    }

    /**
     * @param c    The cell
     * @param f    The floor index
     * @param cond Passed on to getLocationsInCell
     * @param l    Only locations contained in this list are kept
     */
    List getLocationsInCellAmong(Cell c, int f, boolean cond, List l) {
        List retLocations = this.getLocationsInCell(c, f, cond);
        // Narrows the floor-matched contents of the cell to those also present in l, compared with
        // equals.
        retLocations.retainAll(l);
        return retLocations;
    }


    /*
     Finds all the cells within the given extent
     */
    List getCellsInExtent(MPMapExtend ext) {
        List ret = new ArrayList(4);
        // For each venue polygon, the cells of the intersection between its bounds and the extent
        // are added; then cells holding venue-less locations are added when they intersect the
        // extent.
        MPLatLngBounds bounds = ext.toLatLngBounds();
        Iterator it = this.venues.iterator();

        while (it.hasNext()) {
            MPVenue venue = (MPVenue) it.next();

            for (double[][][] coordinate : venue.getVenueGeometry().getCoordinates()) {
                MPPolygonGeometry pGeom = new MPPolygonGeometry(coordinate);
                MPLatLngBounds venueLatLngBounds = pGeom.getLatLngBounds();
                MPLatLngBounds intersection = bounds.intersection(venueLatLngBounds);
                Set<Cell> cells = Grid.getCells(intersection);
                ret.addAll(cells);
            }
        }

        // Also add cells where data currently exists
        Set<Cell> cellsWD = cellsWithLocations;

        for (Cell c : cellsWD) {
            if (c.intersects(bounds)) {
                ret.add(c);
            }
        }

        return ret;
    }

    @SuppressWarnings("unchecked")
    void setLiveSourceKeys(List keys) {
        // When the default live source is active it is taken out and its locations announced as
        // deleted to the internal observer and, if set, the extra observer, so they leave the
        // cache and grid before keyed sources take over.
        if (sources.contains(liveSource)) {
            sources.remove(liveSource);
            liveSource.removeLocationsObserver(observer);
            observer.onLocationsDeleted(liveSource.getLocations(), liveSource);
            if (locationsObserver != null) {
                liveSource.removeLocationsObserver(locationsObserver);
                locationsObserver.onLocationsDeleted(liveSource.getLocations(), liveSource);
            }
        }

        Iterator it = keys.iterator();

        while (it.hasNext()) {
            String key = (String) it.next();

            // A new key gets a source wired to the same observers, stored in both sourcesByKey and
            // sources, and asked for its locations at once; a known key only has its locations
            // requested again.
            if (!sourcesByKey.containsKey(key)) {
                final MPQuadaRixLocationSource newSource = new MPQuadaRixLiveLocationSource(new WeakReference(QuadaRix.getContext().getApplicationContext()),key);

                newSource.addLocationsObserver(observer);

                if (locationsObserver != null) {
                    newSource.addLocationsObserver(locationsObserver);
                }

                sourcesByKey.put(key, newSource);
                sources.add(newSource);
                newSource.requestLocations((OnResultReadyListener) null);
            } else {
                final MPQuadaRixLocationSource source = (MPQuadaRixLocationSource) sourcesByKey.get(key);

                if (source != null){
                    source.requestLocations((OnResultReadyListener) null);
                }
            }
        }
    }

    synchronized void addLocation(MPLocation loc) {
        // Synchronized like cacheLocations. Locations without a venue also mark their cells in
        // cellsWithLocations, since no venue geometry would lead getCellsInExtent to those cells.
        if (loc.getVenue() == null) {
            indexLocation(loc);
        } else {
            addToGrid(loc);
        }
    }

    /**
     * Adds the location to its cells and remembers those cells as containing data
     * @param loc
     */
    private void indexLocation(MPLocation loc) {
        Set<Cell> cells = Grid.getCells(loc.getBounds());

        Iterator it = cells.iterator();

        while (it.hasNext()) {
            Cell cell = (Cell) it.next();
            putLocationInCell(cell, loc);
            cellsWithLocations.add(cell);
        }
    }

    /**
     *
     * @param c
     * @param loc
     */
    private void putLocationInCell(Cell c, MPLocation loc) {

        // The inner map is created on first use; being keyed by location, adding the same location
        // again only updates its floor index.
        if (locationsByCell.get(c) == null) {
            locationsByCell.put(c, new HashMap(1));
        }

        ((Map) locationsByCell.get(c)).put(loc, loc.getFloorIndex());
    }

    final int indexOfName(String name) {
        if (name != null) {
            name = name.toLowerCase(Locale.ROOT);
            // Searched from the end, so when names collide ignoring case the highest group index
            // wins: buildings before venues before categories. As registerGroups fills keys 0 to
            // n-1 without gaps, the position i equals the group index. Null or unknown names give
            // -1.
            int i = adminIdsByIndex.size();

            do {
                --i;
                if (i < 0) {
                    break;
                }
                String k = (String) adminIdsByIndex.valueAt(i);
                if (k != null && k.equalsIgnoreCase(name)) {
                    return i;
                }
            } while (true);
        }

        return -1;
    }

    /**
     * Attached to sources by setSources and setLiveSourceKeys; each callback does its work on a
     * background task and reaches the manager through a field that dispose clears with detach.
     */
    private static class SourceChangeObserver implements MPLocationsObserver {
        private LocationDataManager manager;

        SourceChangeObserver(LocationDataManager manager) {
            this.manager = manager;
        }

        @Override
        public void onLocationsDeleted(final List<MPLocation> locations, final MPLocationSource source) {
            if (locations != null && !manager.isDisposed()) {
                TaskRunner.runInBackground(() -> {
                    List<MPLocation> oldLocations = new ArrayList<>(locations);
                    LocationDataManager manager = this.manager;

                    // A manager detached since scheduling makes the task do nothing.
                    if (manager != null) {
                        // Grid removal, cache removal and notification run in this order;
                        // removeLocations leaves draw orders untouched, so they can still be read
                        // afterwards for the notification.
                        for (MPLocation loc : oldLocations) {
                            manager.removeFromGrid(loc);
                        }

                        manager.removeLocations(oldLocations, source);
                        ArrayList<Integer> updatesAsIds = new ArrayList<>(oldLocations.size());

                        for (MPLocation oldLocation1 : oldLocations) {
                            updatesAsIds.add(oldLocation1.getDrawOrder());
                        }

                        Iterator<MILocationsObserver> obsIt = manager.getObservers().iterator();

                        while (obsIt.hasNext()) {
                            MILocationsObserver obs = obsIt.next();
                            // Native observers receive draw orders, the integer ids they know the
                            // locations by, with the adapter as the source.
                            obs.onLocationsDeleted(updatesAsIds, manager.getSourceAdapter());
                        }
                    }
                });
            }
        }

        @Override
        public void onLocationsUpdated(final List<MPLocation> locations, final MPLocationSource source) {
            if (locations != null) {
                LocationDataManager m = manager;
                // No task is scheduled once the manager is disposed.
                if (m == null || !m.isDisposed()) {
                    TaskRunner.runInBackground(() -> {
                        List<MPLocation> oldLocations = new ArrayList<>(locations);
                        LocationDataManager manager = this.manager;

                        if (manager != null) {
                            // Locations enter the grid first; cacheLocations then gives new ones a
                            // draw order and color before they are turned into MILocation objects.
                            for (MPLocation location : locations) {
                                manager.addLocation(location);
                            }

                            manager.cacheLocations(oldLocations, source);
                            ArrayList<MILocation> updatesAsIds = new ArrayList<>(oldLocations.size());

                            Iterator i = oldLocations.iterator();

                            while (i.hasNext()) {
                                MILocation mpLocation_ = ((MPLocation) i.next()).cacheMILocation(manager);
                                // Removing before adding keeps one entry per equal MILocation,
                                // moved to the end.
                                updatesAsIds.remove(mpLocation_);
                                updatesAsIds.add(mpLocation_);
                            }

                            i = manager.getObservers().iterator();

                            while (i.hasNext()) {
                                MILocationsObserver obs = (MILocationsObserver) i.next();
                                obs.onLocationsUpdated(updatesAsIds, manager.getSourceAdapter());
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onStatusChanged(MPLocationSourceStatus status, MPLocationSource source) {
            LocationDataManager m = manager;
            if (m != null) {
                TaskRunner.runInBackground(() -> {
                    // The aggregate is recomputed from all sources rather than taken from the
                    // reported status, and stored only when it changed.
                    MPLocationSourceStatus newStatus = m.computeStatus();
                    if (newStatus != m.getLocationSourceStatus()) {
                        m.setLocationSourceStatus(newStatus);
                    }
                });
            }
        }

        public void detach() {
            manager = null;
        }
    }

    void setLocationsObserver(MPLocationsObserver locationsObserver) {
        this.locationsObserver = locationsObserver;
    }

    /**
     * Optional extra observer; setLiveSourceKeys attaches it to new keyed sources and notifies it
     * when the default live source is removed.
     */
    private MPLocationsObserver locationsObserver;
    private SourceChangeObserver observer = null;
    // Set when locations were requested before QuadaRix was initialized
    boolean locationsPending = false;
    private void initObserver() {
        // Builds the observer only once, even if called again.
        if (observer != null) {
            return;
        }

        observer = new SourceChangeObserver(this);
    }

    /**
     * Presents the manager to the native service as one source with id 0; observers registered
     * through it land in the manager's observers list, which SourceChangeObserver notifies.
     */
    static class LocationSourceAdapter implements MILocationSource {
        private LocationDataManager manager;
        LocationSourceAdapter(LocationDataManager m) {
            manager = m;
        }

        public void detach() {
            manager = null;
        }

        @Override
        public void addLocationsObserver(final MILocationsObserver observer) {
            if (observer != null) {
                // Removed before adding so an observer registered twice is held once.
                manager.getObservers().remove(observer);
                manager.getObservers().add(observer);
            }
        }

        @Override
        public void removeLocationsObserver(final MILocationsObserver observer) {
            if (observer != null) {
                manager.getObservers().remove(observer);
            }
        }

        @Override
        public int sourceId() {
            return 0;
        }

        @Override
        public ArrayList getLocations() {
            LocationDataManager m = manager;
            if (m == null) {
                return new ArrayList(0);
            }

            // Before QuadaRix is initialized an empty list is returned and locationsPending
            // records that the request must be repeated later.
            if (!QuadaRix.isInitialized()) {
                m.locationsPending = true;
                return new ArrayList(512);
            }

            m.locationsPending = false;
            List srcs = m.getSources();
            int sz = 0;
            // This first pass only sums sizes to give the result list its capacity; 512 is used
            // when every source is empty.
            for (int i = 0, srcsSize = srcs.size(); i < srcsSize; i++) {
                List<MPLocation> newLocations = ((MPLocationSource) srcs.get(i)).getLocations();
                sz += newLocations.size();
            }

            ArrayList result = new ArrayList(sz > 0 ? sz : 512);
            for (Iterator i = srcs.iterator(); i.hasNext(); ) {
                MPLocationSource src = (MPLocationSource) i.next();
                List<MPLocation> locs = src.getLocations();
                // Caching before conversion gives each new location its draw order and color
                // before cacheMILocation turns it into an MILocation.
                m.cacheLocations(locs, src);
                for (MPLocation loc : locs) {
                    MILocation loc_mi = loc.cacheMILocation(m);
                    result.add(loc_mi);
                }
            }
            return result;
        }

        @Override
        public MILocationSourceStatus status() {
            // Reads the aggregate kept by computeStatus; any status besides the three named ones
            // maps to UNAVAILABLE.
            switch (manager.getLocationSourceStatus()) {
                case AVAILABLE:
                    return MILocationSourceStatus.AVAILABLE;
                case INITIALISING:
                    return MILocationSourceStatus.INITIALISING;
                case NOT_INITIALIZED:
                    return MILocationSourceStatus.NOT_INITIALIZED;
                default:
                    return MILocationSourceStatus.UNAVAILABLE;
            }
        }
    }
}

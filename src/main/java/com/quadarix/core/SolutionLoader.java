/*
 * Loads a venue's solution data through six CachedDataLoader instances, starting in the
 * constructor by running loadAll on a background thread. loadAll blocks until buildings, floors
 * and locations have each reported back, notifies the listener once with a null error, and then
 * starts floorplans, extrusions and walls, whose outcomes are ignored. Each getter returns its
 * loader's in-memory data, or null until that loader exists. cancelAll and refresh act only on
 * loaders that have already been created.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Class which handles loading of the data of a solution: buildings, floors, locations and geometry.
 */
class SolutionLoader {
    /**
     * Shared by all instances; errors from the three core loads go here instead of to the
     * listener, and this class only ever appends to it.
     */
    static List errors = new ArrayList();
    private CachedDataLoader buildingLoader;
    private CachedDataLoader wallLoader;
    private CachedDataLoader floorLoader;
    private CachedDataLoader floorplanLoader;
    private CachedDataLoader extrusionLoader;
    private CachedDataLoader locationLoader;
    private String venueId;
    private OnResultReadyListener readyListener;

    /**
     * @param venueId Id of the venue to load data for.
     */
    SolutionLoader(String venueId, OnResultReadyListener listener) {
        this.venueId = venueId;
        this.readyListener = listener;
        // The constructor returns before loading finishes, so a getter returns null until loadAll
        // has created the corresponding loader.
        TaskRunner.runOnBackgroundThread(() -> loadAll(this.readyListener));
    }


    GeometryIndex getFloorplan() {
        return this.floorplanLoader == null ? null : (GeometryIndex) this.floorplanLoader.getMemoryData();
    }


    GeometryIndex getWalls() {
        return this.wallLoader == null ? null : (GeometryIndex) this.wallLoader.getMemoryData();
    }


    FloorCollection getFloors() {
        return this.floorLoader == null ? null : (FloorCollection) this.floorLoader.getMemoryData();
    }


    LocationCollection2 getLocations() {
        return this.locationLoader == null ? null : (LocationCollection2) this.locationLoader.getMemoryData();
    }


    void cancelAll() {
        // Loaders that have not been created yet are skipped.
        if (this.buildingLoader != null) {
            this.buildingLoader.stop();
        }
        if (this.floorLoader != null) {
            this.floorLoader.stop();
        }
        if (this.floorplanLoader != null) {
            this.floorplanLoader.stop();
        }
        if (this.extrusionLoader != null) {
            this.extrusionLoader.stop();
        }
        if (this.wallLoader != null) {
            this.wallLoader.stop();
        }
        if (this.locationLoader != null) {
            this.locationLoader.stop();
        }
    }

    /**
     * First we need QuadaRix core parts of solution. So we load that part
     */
    void loadAll(OnResultReadyListener listener) {

        // The count of 3 matches the three core loads; each callback counts down once through
        // collectError, so await returns after all three have reported, whether they succeeded or
        // failed.
        CountDownLatch latch = new CountDownLatch(3);

        loadBuildings((err) -> collectError(latch, err, errors));
        loadFloors((err) -> collectError(latch, err, errors));
        loadLocations((err) -> collectError(latch, err, errors));
        LatchUtils.await(latch);

        // Notify that the core parts have been loaded
        if (listener != null) {
            // Always passes null, even when a core load failed; failures are only visible in the
            // static errors list.
            listener.onResultReady(null);
        }

        /* Now that the core parts of the solution are loaded, the secondary resources are loaded.
           Their results are not reported.
         */
        this.loadFloorplans((err) -> {
        });
        this.loadExtrusions((err) -> {
        });
        this.loadWalls((err) -> {
        });
    }

    MPBuildingCollection getBuildings() {
        return this.buildingLoader == null ? null : (MPBuildingCollection) this.buildingLoader.getMemoryData();
    }

    GeometryIndex getExtrusions() {
        return this.extrusionLoader == null ? null : (GeometryIndex) this.extrusionLoader.getMemoryData();
    }

    void loadFloorplans(OnResultReadyListener listener) {
        // The loader is created on first use and reused afterwards, so a second call reloads
        // through the same instance.
        if (this.floorplanLoader == null) {
            this.floorplanLoader = new GeometryLoader(new WeakReference<>(QuadaRix.getAppContext()), "floorplan", QuadaRix.getAPIKey(), venueId);
        }

        // Do not fetch floorplan data unless we explicitly know that this data is available
        if (QuadaRix.getSolution() != null && Boolean.TRUE.equals(QuadaRix.getSolution().is2DWallsEnabled())) {
            // When the solution is unknown or its flag is not TRUE, the listener fires at once
            // with null, so each call produces exactly one callback.
            this.floorplanLoader.loadWithCallback((data, err) -> {
                listener.onResultReady(err);
            });
        } else {
            listener.onResultReady(null);
        }
    }

    void loadWalls(OnResultReadyListener listener) {
        // Same lazy creation and flag gating as loadFloorplans, gated here on is3DWallsEnabled.
        if (this.wallLoader == null) {
            this.wallLoader = new GeometryLoader(new WeakReference<>(QuadaRix.getAppContext()), "wall", QuadaRix.getAPIKey(), venueId);
        }

        // Do not fetch wall data unless we explicitly know that this data is available
        if (QuadaRix.getSolution() != null && Boolean.TRUE.equals(QuadaRix.getSolution().is3DWallsEnabled())) {
            this.wallLoader.loadWithCallback((data, err) -> {
                listener.onResultReady(err);
            });
        } else {
            listener.onResultReady(null);
        }
    }

    void loadFloors(OnResultReadyListener listener) {
        // Floors, locations and buildings are always fetched; only the geometry loaders depend on
        // solution flags.
        if (this.floorLoader == null) {
            this.floorLoader = new FloorCollectionLoader(new WeakReference<>(QuadaRix.getAppContext()), QuadaRix.getAPIKey(), QuadaRix.getLanguage(), venueId);
        }

        this.floorLoader.loadWithCallback((floors, err)->{
            listener.onResultReady(err);
        });
    }

    void loadLocations(OnResultReadyListener listener) {
        if (this.locationLoader == null) {
            this.locationLoader = new LocationCache(new WeakReference<>(QuadaRix.getAppContext()), QuadaRix.getAPIKey(), QuadaRix.getLanguage(), venueId);
        }

        this.locationLoader.loadWithCallback((collection, err)->{
            listener.onResultReady(err);
        });
    }

    void loadBuildings(OnResultReadyListener listener) {
        if (this.buildingLoader == null) {
            this.buildingLoader = new BuildingCollectionLoader(new WeakReference<>(QuadaRix.getAppContext()), QuadaRix.getAPIKey(), QuadaRix.getLanguage(), venueId);
        }

        this.buildingLoader.loadWithCallback((data,err)->{
            listener.onResultReady(err);
        });
    }

    void loadExtrusions(OnResultReadyListener listener) {
        if (this.extrusionLoader == null) {
            this.extrusionLoader = new GeometryLoader(new WeakReference<>(QuadaRix.getAppContext()), "extrusion", QuadaRix.getAPIKey(), venueId);
        }

        // Gated on is3DExtrusionsEnabled; when it is off, the listener still receives null once.
        if (QuadaRix.getSolution() != null && Boolean.TRUE.equals(QuadaRix.getSolution().is3DExtrusionsEnabled())) {
            this.extrusionLoader.loadWithCallback((data, err) -> {
                listener.onResultReady(err);
            });
        } else {
            listener.onResultReady(null);
        }
    }

    /**
     * Records a non-null error and always counts down, so a failed load still releases the latch.
     */
    private void collectError(CountDownLatch latch, MIError err, List e) {
        if (err != null) {
            e.add(err);
        }
        latch.countDown();
    }

    void setLanguage(String language) {
        // Only the building loader's cache name changes; buildingLoader must already exist because
        // it is used without a null check.
        buildingLoader.setCacheName(language);
    }


    void refresh() {
        // Clears in-memory data only for loaders that have been created, and starts no reload
        // itself.
        if (this.buildingLoader != null) {
            this.buildingLoader.clearMemory();
        }
        if (this.floorLoader != null) {
            this.floorLoader.clearMemory();
        }
        if (this.floorplanLoader != null) {
            this.floorplanLoader.clearMemory();
        }
        if (this.extrusionLoader != null) {
            this.extrusionLoader.clearMemory();
        }
        if (this.wallLoader != null) {
            this.wallLoader.clearMemory();
        }
        if (this.locationLoader != null) {
            this.locationLoader.clearMemory();
        }
    }


}

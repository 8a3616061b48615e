/*
 * Drives map redraws for a map host. It keeps a numeric load state and turns camera,
 * location-source and filter events into render requests. A background loop runs one
 * location-update task at a time. Requests go from requestRender to scheduleMapUpdate, which
 * builds a renderer config on the main thread and drops a task into a single pending slot. The
 * loop is posted once to the render executor; it waits on renderLock, takes the slot and runs the
 * task, and the task's completion callback clears updateInProgress and wakes the loop again.
 * Filter and selection calls highlight locations, move the camera on the main thread and move the
 * state to LOADING and then LOCATIONS_LOADED.
 */
package com.quadarix.core;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.ImageView;

import com.quadarix.core.errors.MIError;
import com.quadarix.core.models.MPCameraEvent;
import com.quadarix.core.models.MPCameraPosition;
import com.quadarix.core.models.MPICameraOperator;
import com.quadarix.core.models.MPIMapProvider;
import com.quadarix.core.models.MPIMarker;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

class MapRenderLoop {
    /**
     * Guards state, and setState holds it while it runs the change notification.
     */
    private final Object stateLock = new Object();
    /**
     * The monitor the render loop waits on and every producer notifies; it also guards
     * pendingUpdateTask.
     */
    private final Object renderLock = new Object();
    final MapHost mapHost;
    /**
     * Set by startRenderLoop and cleared by terminateRendering; scheduleMapUpdate checks it so a
     * loop is posted only when none is marked as running.
     */
    boolean renderLoopStarted = false;
    /**
     * Handed out through getLocationCache; this class itself only clears it, in release and
     * releaseResources.
     */
    private final HashMap locationCache;
    MPClusterIconAdapter clusterAdapter;
    /**
     * Held weakly, so get() can return null at any time; release clears it.
     */
    private WeakReference containerRef = new WeakReference<>(null);
    /**
     * Volatile because the render loop thread reads these flags while other threads write them
     * without holding renderLock.
     */
    volatile boolean stopped = false;
    volatile boolean paused = false;
    /**
     * True from the moment the loop hands a task to TaskRunner until that task's completion
     * callback runs; while it is set, the loop leaves new tasks waiting in pendingUpdateTask.
     */
    AtomicBoolean updateInProgress = new AtomicBoolean(false);
    /**
     * Holds one of the STATE_ constants and is written only through setState.
     */
    private volatile int state = STATE_NOT_SET;
    static final String TAG = "b3";
    private boolean singleLocationMode; // Specific location search
    private List locations; // All locations for the provided filter
    /**
     * Set by processState in states where rendering can't start yet; onStateChanged uses it up
     * when the state becomes LOADING.
     */
    private boolean pendingRefresh;
    private OnPositionUpdateListener positionListener;
    /**
     * The locations found in the visible region at the last evaluated camera event; the next event
     * is compared against it.
     */
    private Set visibleLocations = new HashSet();
    private View watermarkLayout;
    private ImageView watermarkImage;
    /**
     * The watermark image's margins as inflated, captured once so that each layout adds viewport
     * insets to these base values and not to values already adjusted.
     */
    private int watermarkMarginStart;
    private int watermarkMarginTop;
    private int watermarkMarginEnd;
    private int watermarkMarginBottom;
    /**
     * The values are ordered: requestRender treats every state from STATE_LOADING (4) through
     * STATE_LOCATIONS_FAILED (7) as far enough along to render.
     */
    static final int STATE_NOT_SET = 0;
    static final int STATE_INIT_STARTED = 1;
    static final int STATE_INIT_COMPLETE = 2;
    static final int STATE_INIT_FAILED = 3;
    static final int STATE_LOADING = 4;
    static final int STATE_LOADED = 5;
    static final int STATE_LOCATIONS_LOADED = 6;
    static final int STATE_LOCATIONS_FAILED = 7;
    private final RenderExecutor renderExecutor;
    /**
     * The thread started by the latest applyFilter to apply its selection; it is interrupted when
     * a newer filter arrives and on release.
     */
    private Thread renderThread;
    private final MapListenerHub callbacks;
    /**
     * Locations highlighted by showLocations; clearSelection unhighlights them and empties the
     * list.
     */
    private final ArrayList<MPLocation> selectedLocations;
    private final SelectionController floorSelectorManager;
    LocationsListener locationsListener;
    private final FloorSelectionAdapter floorListener;
    private Typeface typeface;

    /**
     * The state moves from NOT_SET to INIT_STARTED during construction, before the listeners are
     * known to anyone else, and the map state's interacting flag is switched on at the end.
     */
    MapRenderLoop(MapHost mapHost,
                  MapListenerHub callbacks,
                  SelectionController floorSelectorManager) {
        renderExecutor = new RenderExecutor("MISDKRenderLoop" + this);
        selectedLocations = new ArrayList<>();
        typeface = Typeface.DEFAULT;
        this.mapHost = mapHost;
        this.callbacks = callbacks;
        this.floorSelectorManager = floorSelectorManager;
        floorListener = new FloorChangeForwarder(callbacks);
        positionListener = new PositionUpdateListener(mapHost);
        locationsListener = new LocationsUpdatedListener(this);
        setState(MapRenderLoop.STATE_INIT_STARTED);
        locationCache = new HashMap<>();
        pendingRefresh = false;
        callbacks.initClickListeners();
        // readyListener is static, so each new MapRenderLoop replaces the reference held there
        // with its own processState.
        readyListener = this::processState;
        setLocationsVisible(true);
    }

    /**
     * Builds the default floor selector in the container view and registers floorListener for
     * floor changes. It then always runs updateVenueSelection, even when there is no context and
     * nothing was attached.
     */
    private void attachFloorSelector() {
        Context context = mapHost.getContext();
        if (context != null) {
            MPDefaultFloorSelector floorSelector = new MPDefaultFloorSelector(context);
            FloorSelectorManager floorSelectorManager = this.floorSelectorManager.getFloorSelectorManager();
            floorSelectorManager.attachTo(floorSelector, (ViewGroup) containerRef.get());
            floorSelectorManager.addFloorChangeListener(floorListener);
        }
        updateVenueSelection();
    }

    /**
     * Each of these config readers returns a fixed fallback when no solution is loaded: false for
     * flags, 1 for the 3D scales and the default collision handling. Otherwise it reads the
     * solution on every call, so scheduleMapUpdate picks up config changes on its next update.
     */
    private boolean isFeatureEnabled() {
        MPSolution solution = QuadaRix.getSolution();
        if (solution == null) {
            return false;
        }

        return solution.getConfig().isFeatureEnabled();
    }

    private MPCollisionHandling getCollisionHandling() {
        MPSolution solution = QuadaRix.getSolution();
        if (solution == null) {
            return MPCollisionHandlingDefaults.DEFAULT;
        }

        return solution.getConfig().getCollisionHandling();
    }

    private double getScaleFactor3D() {
        MPSolution solution = QuadaRix.getSolution();
        if (solution == null) {
            return 1;
        }

        return solution.getConfig().getSettings3D().getScaleFactor().floatValue();
    }

    private boolean shouldShow2DWalls() {
        MPSolution solution = QuadaRix.getSolution();
        if (solution == null) {
            return false;
        }

        return solution.is2DWallsEnabled();
    }

    private boolean shouldShow3DExtrusions() {
        MPSolution solution = QuadaRix.getSolution();
        if (solution == null) {
            return false;
        }

        return solution.is3DExtrusionsEnabled();
    }

    private boolean shouldShow3DWalls() {
        MPSolution solution = QuadaRix.getSolution();
        if (solution == null) {
            return false;
        }

        return solution.is3DWallsEnabled();
    }

    private boolean isOptionalFeatureEnabled() {
        MPSolution solution = QuadaRix.getSolution();
        if (solution == null) {
            return false;
        }

        return solution.isOptionalFeatureEnabled();
    }

    private double getLabelScale3D() {
        MPSolution solution = QuadaRix.getSolution();
        if (solution == null) {
            return 1;
        }

        return solution.getConfig().getSettings3D().getLabelScale().floatValue();
    }

    private void attachFloorSelectorLater() {
        // Posts the attachment to the main thread only while the host has no map provider and is
        // not loading a map; in any other case nothing is attached here.
        if (mapHost.getMapProvider() == null && !mapHost.isMapLoading()) {
            TaskRunner.runOnMainThread(this::attachFloorSelector);
        }
    }

    private void updateWatermarkVisibility() {
        MPSolution solution = QuadaRix.getSolution();
        // With no solution loaded the watermark is shown; with a solution it is shown unless the
        // solution disables it.
        boolean visible = solution == null || !solution.isWatermarkDisabled();
        mapHost.getWatermarkController().setWatermarkVisible(visible);
        layoutWatermark();
    }

    /**
     * Clears paused before notifying, so a loop parked in its paused wait sees the flag down when
     * it wakes. notifyAll has to be called while holding renderLock.
     */
    void resumeRenderLoop() {
        paused = false;
        synchronized (renderLock) {
            renderLock.notifyAll();
        }
    }

    /**
     * Sets the flag without notifying; the loop sees it the next time it wakes and then parks
     * until resumeRenderLoop. A task already handed off keeps running.
     */
    void pauseRenderLoop() {
        paused = true;
    }

    /**
     * Posts one long-running loop to renderExecutor, and the early return prevents a second loop
     * while renderLoopStarted is true. The loop holds renderLock except while waiting, because
     * wait releases the monitor.
     */
    void startRenderLoop() {
        if (renderLoopStarted) {
            return;
        }
        renderLoopStarted = true;
        stopped = false;

        postRender(() -> {
            UpdateMapLocationsTask updateTask;
            synchronized (renderLock) {
                // Every pass blocks in wait until some notifyAll: a new pending task, a task
                // completion, a resume or termination. Interrupts are swallowed and the pass
                // carries on.
                while (true) {
                    if (stopped) {
                        break;
                    }
                    // Parks here while paused; resumeRenderLoop clears the flag and notifies.
                    while (paused) {
                        try {
                            renderLock.wait();
                        } catch (InterruptedException ignore) {
                        }
                    }
                    try {
                        renderLock.wait();
                    } catch (InterruptedException ignore) {
                    }
                    // A pass that finds the loop paused, stopped, busy or without a display rule
                    // manager goes back to the top without touching the slot. A task left there is
                    // taken on a later wake, for example the one from the running task's
                    // completion callback.
                    Reference resolverRef =
                            QuadaRix.getInternal()
                                    .getDisplayRuleManager();
                    if (paused || stopped || updateInProgress.get() || resolverRef.get() == null) {
                        continue;
                    }

                    // Marked busy before the slot is read, so no second task starts until the
                    // completion callback clears the flag.
                    updateInProgress.set(true);

                    updateTask = pendingUpdateTask;
                    pendingUpdateTask = null;
                    // An empty slot means the wake came from something else, such as a resume or a
                    // completion; the busy flag is cleared again so the next task isn't held back.
                    if (updateTask != null) {
                        TaskRunner.executeTask(updateTask);
                    } else {
                        updateInProgress.set(false);
                    }
                }
            }
        });
    }

    /**
     * Sets stopped and wakes the loop so its next pass breaks out, and clears renderLoopStarted so
     * a later startRenderLoop posts a fresh loop. If a map provider exists, its style is reset to
     * null after the initialization check.
     */
    void terminateRendering() {
        MapState mapState = mapHost.getMapState();
        stopped = true;
        renderLoopStarted = false;
        synchronized (renderLock) {
            renderLock.notifyAll();
        }

        if (mapState.getMapAccess().getMapProvider() != null) {
            Preconditions.checkInitialized();
            mapState.getMapAccess().getMapProvider().setMapStyle(null);
        }
    }

    /**
     * Starts the loop if needed. Then, on the main thread, it snapshots the camera projection, the
     * selection highlight rule and all solution settings into a renderer config. Nothing is
     * scheduled when there is no map provider, display rule manager or camera operator.
     */
    void scheduleMapUpdate() {
        if (!renderLoopStarted) {
            startRenderLoop();
        }

        TaskRunner.runOnMainThread(() -> {
            Reference displayRuleManagerRef = QuadaRix.getInternal().getDisplayRuleManager();
            if (mapHost.getMapControl().getMapProvider() != null && displayRuleManagerRef.get() != null) {
                MPICameraOperator camera = mapHost.getMapControl().getMapProvider().getCameraOperator();
                if (camera != null) {
                    MPMapRendererConfig config = new MPMapRendererConfig.Builder()
                            .setProjection(camera.getProjection())
                            .setSelectionHighlightRule(((DisplayRuleResolver) displayRuleManagerRef.get()).getSolutionDisplayRule(MPSolutionDisplayRule.SELECTION_HIGHLIGHT))
                            .setCollisionHandling(getCollisionHandling())
                            .setFeatureEnabled(isFeatureEnabled())
                            .setLabelScale3D(getLabelScale3D())
                            .setScaleFactor3D(getScaleFactor3D())
                            .set2DWalls(shouldShow2DWalls())
                            .set3DWalls(shouldShow3DWalls())
                            .set3DExtrusions(shouldShow3DExtrusions())
                            .setOptionalFeatureEnabled(isOptionalFeatureEnabled())
                            .setTypeface(typeface).build();
                    UpdateMapLocationsTask task = new UpdateMapLocationsTask(
                            config,
                            MapRenderLoop.this,
                            () -> {
                                synchronized (renderLock) {
                                    updateInProgress.set(false);
                                    renderLock.notifyAll();
                                }
                            },
                            mapHost,
                            QuadaRix.getInternal().getDisplayRuleManager()
                    );
                    // The slot holds one task, and a newer request replaces one the loop hasn't
                    // taken yet, so a burst of requests collapses into the latest config.
                    synchronized (renderLock) {
                        pendingUpdateTask = task;
                        renderLock.notifyAll();
                    }
                }
            }
        });
    }

    /**
     * Single-slot handoff between scheduleMapUpdate on the main thread and the render loop; it is
     * written and taken only under renderLock.
     */
    private UpdateMapLocationsTask pendingUpdateTask;

    /**
     * Finishes initialization only when the SDK is ready, the state is active, buildings are
     * loaded and a map provider exists. An init error from the selection controller makes
     * onInitComplete set INIT_FAILED instead.
     */
    final void updateVenueSelection() {
        if (QuadaRix.isReady()) {
            MPBuildingCollection buildings = QuadaRix.getBuildings();
            if (isStateActive() && buildings != null) {
                if (mapHost.getMapState().getMapAccess().getMapProvider() != null) {
                    onInitComplete(floorSelectorManager.getInitError());
                }
            }
        }
    }

    /**
     * Reset locations list.
     */
    final void resetLocations() {
        MPSolution solution = QuadaRix.getSolution();
        MapState mapState = mapHost.getMapState();
        // The watermark is shown here only when a solution is loaded and does not disable it.
        mapHost.getWatermarkController().setWatermarkVisible(solution != null && !solution.isWatermarkDisabled());

        // No need to reset if we only have venue locations
        if (!mapState.isRestrictedToVenue()) {
            // On the first reset the map state is flagged as restricted to venue and the list is
            // created. Later resets keep the same list object, so a reference taken through
            // getLocations sees it emptied.
            mapState.setRestrictedToVenue(true);

            // Set an initial capacity
            locations = new ArrayList<>(128);
        }

        // IMPORTANT: Do not set a new list
        locations.clear();
    }

    /**
     * Schedules a map update once loading has started and locations are available.
     */
    void requestRender() {
        // Needs a state from LOADING (4) up; in INIT_COMPLETE (2), for example, the call does
        // nothing. Rendering also needs the SDK to be READY or the location data source to be
        // AVAILABLE.
        if (containerRef != null && getState() >= STATE_LOADING) {
            QuadaRixInternal internal = QuadaRix.getInternal();
            if (internal.getState() == QuadaRixState.READY
                    || internal.getLocationService().getLocationDataManager().computeStatus() == MPLocationSourceStatus.AVAILABLE) {
                scheduleMapUpdate();
            }
        }
    }

    /**
     * Show the info window of the current selected POI, if any.
     */
    void showSelectedInfoWindow() {
        // The info window is shown only when the selected location is on the selected floor; for a
        // location on another floor, showInfoWindow receives false.
        MPLocation selectedLocation = mapHost.getMapState().getLocation();

        if (selectedLocation != null) {
            FloorSelectorManager floorSelectorManager =
                    this.floorSelectorManager.getFloorSelectorManager();
            selectedLocation.showInfoWindow(
                    selectedLocation.getFloorIndex() == floorSelectorManager.getSelectedFloor());
        }
    }

    /**
     * Returns at once when the watermark is hidden or there is no context; all view work is posted
     * to the main thread.
     */
    final void layoutWatermark() {
        if (!mapHost.getWatermarkController().isWatermarkVisible()) {
            return;
        }

        Context context = mapHost.getContext();
        if (context == null) {
            return;
        }

        TaskRunner.runOnMainThread(() -> {
            ViewGroup.MarginLayoutParams params;

            // The view is inflated only on the first call after construction or release.
            if (watermarkLayout == null) {
                watermarkLayout = LayoutInflater.from(context).
                        inflate(R.layout.misdk_control_watermark, null, false);
                watermarkImage = watermarkLayout.findViewById(R.id.mp_watermark);

                // Only LTR and RTL set a scale type: FIT_END for LTR and FIT_START for RTL, which
                // keeps the image on the end side in both directions.
                int direction = context.getResources().getConfiguration().getLayoutDirection();
                if (direction == View.LAYOUT_DIRECTION_LTR) {
                    watermarkImage.setScaleType(ImageView.ScaleType.FIT_END);
                } else if (direction == View.LAYOUT_DIRECTION_RTL) {
                    watermarkImage.setScaleType(ImageView.ScaleType.FIT_START);
                }

                // Base margins are recorded only here, at inflation.
                params = (ViewGroup.MarginLayoutParams) watermarkImage.getLayoutParams();
                watermarkMarginStart = params.getMarginStart();
                watermarkMarginTop = params.topMargin;
                watermarkMarginEnd = params.getMarginEnd();
                watermarkMarginBottom = params.bottomMargin;

                // The layout is added only if the container exists at inflation time; later calls
                // take the else branch and don't try to add it again.
                if (containerRef != null && containerRef.get() != null) {
                    ((ViewGroup) containerRef.get()).addView(watermarkLayout);
                }

            } else {
                params = (ViewGroup.MarginLayoutParams) watermarkImage.getLayoutParams();
            }

            // Each call sets margin = base + viewport inset. For example, a base start of 8 with a
            // left inset of 40 gives 48, and a later inset of 0 gives 8 again rather than 48.
            ViewportBounds viewportBounds = mapHost.getWatermarkController().getViewportBounds();
            params.setMarginStart(watermarkMarginStart + viewportBounds.getLeft());
            params.topMargin = watermarkMarginTop + viewportBounds.getTop();
            params.setMarginEnd(watermarkMarginEnd + viewportBounds.getRight());
            params.bottomMargin = watermarkMarginBottom + viewportBounds.getBottom();
            watermarkImage.setLayoutParams(params);
        });
    }

    /**
     * A non-null error sets INIT_FAILED and skips everything else. Otherwise it registers the
     * position listener, refreshes the watermark, may attach the floor selector, moves to LOADING
     * through finishInit and points the venue tracker at the default venue when one exists. It
     * runs from updateVenueSelection and on each settled camera event.
     */
    final void onInitComplete(MIError initError) {
        if (initError != null) {
            setState(STATE_INIT_FAILED);
            return;
        }
        QuadaRix.getInternal().addOnPositionUpdateListener(positionListener);
        updateWatermarkVisibility();

        attachFloorSelectorLater();
        finishInit();
        MPVenueCollection venues = QuadaRix.getVenues();
        if (venues != null && venues.getDefaultVenue() != null) {
            FloorManager floorManager = mapHost.getMapState().getVenueTracker();
            if (floorManager != null) {
                floorManager.setVenue(venues.getDefaultVenue());
            }
        }
    }

    /**
     * Hands the list straight to the shared LocationUpdateRegistry; no state of this class
     * changes.
     */
    void forwardLocations(List locations) {
        LocationUpdateRegistry.getInstance().dispatchLocations(locations);
    }

    /**
     * Loop through selected locations and un-highlight them.
     */
    void clearSelection() {
        for (MPLocation location : selectedLocations) {
            location.setHighlighted(false);
        }
        selectedLocations.clear();
        // Re-renders after clearing so the unhighlighted state reaches the map.
        requestRender();
    }

    /**
     * Sets the locations.
     *
     * @param locations the new filtered set.
     */
    void setLocations(List locations) {
        // Stores the caller's list itself; if the map state is already restricted to venue, a
        // later resetLocations clears this very list.
        this.locations = locations;

    }

    /**
     * Cleanup.
     */
    void release() {
        // Each listener field is nulled after removal, so a second release skips it.
        QuadaRixInternal builder = QuadaRix.getInternal();

        if (positionListener != null) {
            builder.removeOnPositionUpdateListener(positionListener);
            positionListener = null;
        }

        if (locationsListener != null) {
            builder.removeLocationsUpdatedListener(locationsListener);
            locationsListener = null;
        }

        builder.clearOnInternalStateChangedListener();

        clusterAdapter = null;

        if (locationCache != null) {
            locationCache.clear();
        }

        if (renderThread != null) {
            renderThread.interrupt();
        }

        // Removing the view runs on the main thread; the watermark fields are reset so a later
        // layoutWatermark inflates again.
        TaskRunner.runOnMainThread(() -> {
            if (containerRef != null && containerRef.get() != null) {
                if (watermarkLayout != null) {
                    ((ViewManager) containerRef.get()).removeView(watermarkLayout);
                    watermarkLayout = null;
                    watermarkImage = null;
                }
                containerRef.clear();
            }
        });
    }

    /**
     * Reset POIs, set current state, notify listeners of completion.
     */
    final void finishInit() {
        // Setup locations registry
        resetLocations();
        // Setting LOADING triggers onStateChanged, which requests a render if processState marked
        // a refresh earlier; the null error reports completion without failure.
        setState(STATE_LOADING);
        callbacks.notifyMapControlError(null);
    }

    /**
     * Gets the all locations or locations for the provided filter.
     *
     * @return the locations
     */
    List getLocations() {
        // Null until the first resetLocations or setLocations.
        return locations;
    }

    MPCameraPosition getCameraPosition() {
        // Has no null checks, so callers need a map provider with a camera operator.
        return mapHost.getMapState().getMapAccess().getMapProvider().getCameraOperator().getCameraPosition();
    }

    /**
     * The locations in the part of the map last in view.
     */
    Set getVisibleLocations() {
        // Returns the live set; onCameraEvent replaces the field with a new set instead of
        // changing it, so a set returned earlier stays as it was.
        return visibleLocations;
    }

    /**
     * Drops what the loop keeps of the current data, before the data is loaded again.
     */
    void releaseResources() {
        locationCache.clear();
        // A new set replaces the old one instead of clearing it, so a set already obtained from
        // getVisibleLocations keeps its contents.
        visibleLocations = new HashSet();
        selectedLocations.clear();
    }

    HashMap getLocationCache() {
        return locationCache;
    }

    View getContainerView() {
        return (View) containerRef.get();
    }

    final int getState() {
        // Reads under the same lock setState writes with.
        synchronized (stateLock) {
            return state;
        }
    }

    /**
     * Does nothing while camera changes are ignored. It returns true only in LOADING, after
     * requesting a render. INIT_COMPLETE, LOADED and LOCATIONS_FAILED only mark a refresh,
     * LOCATIONS_LOADED does both, and NOT_SET, INIT_STARTED and INIT_FAILED do nothing.
     */
    boolean processState() {
        MapState mapState = mapHost.getMapState();
        if (mapState.isIgnoreCameraChanges()) {
            return false;
        }

        switch (getState()) {
            case STATE_LOADING:
                requestRender();
                return true;
            case STATE_INIT_COMPLETE:
            case STATE_LOADED:
            case STATE_LOCATIONS_FAILED:
                markPendingRefresh();
                break;
            case STATE_LOCATIONS_LOADED:
                requestRender();
                markPendingRefresh();
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Synchronized on this, so camera events are handled one at a time; camera and viewport are
     * synced before the zoom is read.
     */
    synchronized void onCameraEvent(MPCameraEvent event) {
        MapState mapState = mapHost.getMapState();
        if (mapState.getMapAccess().getMapProvider() == null) {
            return;
        }

        mapState.getMapAccess().syncCamera();
        mapState.getMapAccess().syncViewport();

        float cameraZoom = mapState.getMapAccess().getCamera().getZoom();
        if (!isStateActive()) {
            return;
        }

        // Move starts and ongoing moves are skipped. Any other event re-runs onInitComplete when
        // venues are loaded.
        switch (event){
            case MOVE_STARTED_GESTURE:
            case ON_MOVE:
            case MOVE_STARTED_DEVELOPER_ANIMATION:
            case MOVE_STARTED_API_ANIMATION:
                break;
            default:
                if (QuadaRix.getVenues() != null) {
                    onInitComplete(floorSelectorManager.getInitError());
                }
                break;
        }

        // Only a change of whole zoom level counts. A stored 17.2 and a camera 17.8 both truncate
        // to 17 and fall through. Going from 17.9 to 18.1 compares 17 with 18, stores the new
        // zoom, updates the floor selector and re-renders.
        if ((int) cameraZoom != (int) mapState.getMapAccess().getZoom()) {
            mapState.getMapAccess().setZoom(cameraZoom);
            FloorSelectorManager floorSelectorManager = this.floorSelectorManager.getFloorSelectorManager();
            floorSelectorManager.setZoomLevel(cameraZoom);
            requestRender();
            return;
        }

        // Evaluate whether anything has become visible or occluded within the
        // current visible region.
        MPIProjection projection = mapState.getMapAccess().getProjection();
        Set locations = new
                HashSet<>(QuadaRix.getInternal().getLocationService().
                getLocationsInRegion(new MPMapExtend(projection.getVisibleRegion().latLngBounds)));
        // A render is requested only when the region holds a location missing from the last set; a
        // region that only lost locations triggers none. The set is replaced in every case.
        if (!visibleLocations.containsAll(locations)) {
            mapState.getMapAccess().setZoom(cameraZoom);
            requestRender();
        }
        visibleLocations = locations;
    }

    void markPendingRefresh() {
        pendingRefresh = true;
    }

    /**
     * Runs on the selection thread from applyFilter and does nothing without a context or map
     * provider. It stores the result as cached items at once, then settles the selection on the
     * main thread, sets LOCATIONS_LOADED and requests a render.
     */
    private void applySelection(List selected) {
        Context context = mapHost.getContext();
        MapState mapState = mapHost.getMapState();
        if (context == null || mapState.getMapAccess().getMapProvider() == null) {
            return;
        }

        mapState.setCachedItems(selected);
        TaskRunner.runOnMainThread(() -> {
            int size = selected.size();
            // Keep the current selection only when a single-location filter returned
            // that same location.
            if (mapState.getLocation() == null || !singleLocationMode || !(size == 1)) {
                floorSelectorManager.deselectLocation();
            } else {
                MPLocation current = (MPLocation) selected.get(0);
                // Draw order decides whether it is the same location: an equal draw order keeps
                // the selection, a different one clears it.
                if (mapState.getLocation().getDrawOrder() != current.getDrawOrder()) {
                    floorSelectorManager.deselectLocation();
                }
            }

            setState(STATE_LOCATIONS_LOADED);
            requestRender();
        });
    }

    final void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    /**
     * Writes the map state's interacting flag.
     */
    void setLocationsVisible(boolean visible) {
        mapHost.getMapState().setInteracting(visible);
    }

    /**
     * If the projection throws IllegalStateException, the error is logged and the bounds stay
     * null, so the listener receives null.
     */
    void findVenueAtCameraTarget(OnVenueFoundAtCameraTargetListener listener) {
        MPIMapProvider map = mapHost.getMapState().getMapAccess().getMapProvider();
        MPLatLngBounds bounds = null;
        try {
             bounds = map.getCameraOperator().getProjection().getVisibleRegion().latLngBounds;
        } catch (IllegalStateException e) {
            MPDebugLog.LogE(TAG, "IllegalStateException caught: " + e.getMessage());
        }
        MPLatLng cameraTarget = map.getCameraOperator().getCameraPosition().getTarget();
        // A target of exactly 0,0 returns without calling the listener at all. Any other target
        // always gets a callback, with null when no venue lies in the visible bounds.
        if (cameraTarget.getLat() == 0D && cameraTarget.getLng() == 0D) {
            return;
        }

        MPVenue candidateVenue = null;
        List venues = null;
        MPVenueCollection venueCollection = QuadaRix.getVenues();
        if (venueCollection != null && bounds != null) {
            venues = venueCollection.getVenuesInBounds(bounds);
            if (venues != null && !venues.isEmpty()) {
                candidateVenue = MPVenueCollection.getVenueClosestToCameraTarget(cameraTarget, venues);
            }
        }
        listener.onVenueFoundAtCameraTargetListener(candidateVenue);
    }

    /**
     * Notifies only on an actual change, so setting LOADING twice runs onStateChanged once.
     * onStateChanged runs while stateLock is held, and its requestRender reads the state through
     * the same lock, which works because Java monitors are reentrant.
     */
    void setState(int state) {
        synchronized (stateLock) {
            if (state != this.state) {
                this.state = state;
                onStateChanged(state);
            }
        }
    }

    final MPLocation getLocationForMarker(MPIMarker marker) {
        // Returns null for a null marker or an id with no matching location.
        if (marker != null && QuadaRix.getLocationById(marker.getId()) != null) {
            return QuadaRix.getLocationById(marker.getId());
        }

        return null;
    }

    void setContainerView(View containerView) {
        this.containerRef = new WeakReference<>(containerView);
    }

    final void onStateChanged(int newState) {
        // A refresh marked by processState before loading is flushed once, when the state becomes
        // LOADING, and then cleared.
        if (newState == STATE_LOADING && pendingRefresh) {
            requestRender();
            pendingRefresh = false;
        }
    }

    /**
     * A no-op until a MapRenderLoop is constructed.
     */
    static MPReadyListener readyListener = () -> {
    };

    /**
     * checkInitialized runs before the context and ready checks. It clears the cached items with
     * an empty list, drops the selection, moves to LOADING and re-renders.
     */
    void resetFilter() {
        Preconditions.checkInitialized();

        if (mapHost.getContext() == null || !QuadaRix.isReady()) {
            return;
        }

        mapHost.
                getMapState().
                setCachedItems(new ArrayList());
        floorSelectorManager.deselectLocation();
        setState(STATE_LOADING);
        requestRender();
    }

    boolean isStateActive() {
        // Which states count as active is decided by SolutionState.
        return SolutionState.isActiveState(getState());
    }

    void showLocations(List locations,
                       boolean applyBoundsZoomLevel,
                       int boundsZoomLevel,
                       boolean animateCamera,
                       Double maxAutomatedZoom) {

        // Any existing selection is cleared and re-rendered first. The zoom cutoff comes from
        // maxAutomatedZoom, or else from the solution's automated zoom limit, and stays null when
        // neither is available.
        MapState mapState = mapHost.getMapState();
        if (!selectedLocations.isEmpty()) {
            clearSelection();
        }

        Double zoomCutoff = maxAutomatedZoom;
        if (zoomCutoff == null && QuadaRix.getSolution() != null) {
            zoomCutoff = QuadaRix.getSolution().getConfig().getAutomatedZoomLimit();
        }

        // Try to fit the map-bounds to contain all the locations.
        if (!locations.isEmpty() && applyBoundsZoomLevel && mapState != null) {
            // The outer loop body runs once and ends at break. It gathers every location's point
            // into the bounds, posts the camera move, then highlights the locations.
            MPLatLngBounds.Builder boundsBuilder = new MPLatLngBounds.Builder();
            Iterator iterator = locations.iterator();

            while (true) {
                MPLocation currentLocation;
                while (iterator.hasNext()) {
                    currentLocation = (MPLocation) iterator.next();
                    boundsBuilder.include(currentLocation.getPoint().getLatLng());
                }

                Double finalZoomCutoff = zoomCutoff;
                // The camera move runs later on the main thread, while the highlighting below
                // happens at once on the calling thread; when the move finishes, its callback
                // requests a render.
                TaskRunner.runOnMainThread(() -> {
                    if (mapState.getMapAccess().getMapProvider() != null) {
                        CameraUtils.moveCameraToBoundsCenter(
                                mapState.getMapAccess().getMapProvider(),
                                boundsBuilder.build(),
                                0,
                                applyBoundsZoomLevel,
                                boundsZoomLevel,
                                animateCamera,
                                finalZoomCutoff,
                                event -> requestRender()
                        );
                    }
                });

                iterator = locations.iterator();

                while (iterator.hasNext()) {
                    currentLocation = (MPLocation) iterator.next();
                    currentLocation.setHighlighted(true);
                    selectedLocations.add(currentLocation);
                }
                break;
            }
        } else {
            // Without a bounds fit (an empty list, applyBoundsZoomLevel false or no map state),
            // the locations are highlighted and the camera stays where it is.
            for (Object location : locations) {
                MPLocation currentLocation = (MPLocation) location;
                currentLocation.setHighlighted(true);
                selectedLocations.add(currentLocation);
            }
        }
    }

    /**
     * Sets the filter.
     *
     * @param appliedFilter     the applied filter
     * @param moveCamera        the move camera
     * @param durationMs        The duration of the animation to a new bounds, in milliseconds.
     * @param listener          the listener
     */
    void setFilter(MPFilter appliedFilter,
                   boolean moveCamera,
                   boolean singleLocationMode,
                   int durationMs,
                   boolean animateCamera,
                   MPSuccessListener listener,
                   boolean instantCameraAnimation,
                   Double maxAutomatedZoom) {
        // Fetches the filter's locations asynchronously. A null result reports failure; otherwise
        // applyFilter does the work and its boolean result is dropped.
        QuadaRix.getLocationsAsync(null, appliedFilter, (listOfLocations, error) -> {
            if (listOfLocations != null) {
                applyFilter(listOfLocations, moveCamera, singleLocationMode, durationMs,
                        animateCamera, listener, instantCameraAnimation, maxAutomatedZoom);
            } else if (listener != null) {
                listener.onFailure();
            }
        });
    }

    /**
     * Applies a locations filter.
     *
     * @param locations         the filtered locations.
     * @param moveCamera        the move camera
     * @param durationMs        The duration of the animation to a new bounds, in milliseconds.
     * @param listener          the listener
     */
    boolean applyFilter(List locations,
                        boolean moveCamera,
                        boolean singleLocationMode,
                        int durationMs,
                        boolean animateCamera,
                        MPSuccessListener listener,
                        boolean instantCameraAnimation,
                        Double maxAutomatedZoom) {
        // Checks the context, then the map provider, then a non-negative duration. Each failure
        // calls onFailure and returns false before any state changes.
        Context context = mapHost.getContext();
        MapState mapState = mapHost.getMapState();

        if (context == null) {
            MPDebugLog.LogE(TAG, "setFilter() - Context is null");
            if (null != listener) {
                listener.onFailure();
            }
            return false;
        }
        if (mapState.getMapAccess().getMapProvider() == null) {
            MPDebugLog.LogE(TAG, "setFilter() - Map is null");
            if (null != listener) {
                listener.onFailure();
            }
            return false;
        }

        if (!Preconditions.checkCondition(durationMs >= 0, "durationMs can't be negative")) {
            if (listener != null) {
                listener.onFailure();
            }
            return false;
        }

        // Removes every null entry from the caller's list in place, so [a, null, b, null] becomes
        // [a, b]; the list must be mutable.
        locations.removeAll(Collections.singletonList(null));

        // Stored for applySelection, which reads it later on the main thread.
        this.singleLocationMode = singleLocationMode;
        setState(STATE_LOADING);

        // A selection thread still running from an earlier filter is interrupted before the new
        // one starts.
        if (renderThread != null && renderThread.isAlive()) {
            renderThread.interrupt();
            MPDebugLog.LogW(TAG, "setFilter() - Interrupted");
        }

        // Try to fit the map-bounds to contain all the locations.
        if (mapState.getMapAccess().getMapProvider() != null && !locations.isEmpty() && moveCamera) {
            // The bounds cover every location's point; the camera is moved to their centre.
            MPLatLngBounds.Builder boundsBuilder = new MPLatLngBounds.Builder();
            for (Object location : locations) {
                boundsBuilder.include(((MPLocation) location).getPoint().getLatLng());
            }

            Double finalMaxAutomatedZoom = maxAutomatedZoom;
            if (finalMaxAutomatedZoom == null && QuadaRix.getSolution() != null) {
                finalMaxAutomatedZoom = QuadaRix.getSolution().getConfig().getAutomatedZoomLimit();
            }

            Double finalZoomCutoff = finalMaxAutomatedZoom;
            // With a camera move, onSuccess is called on the main thread after the move is issued;
            // without one, it is called right away on this thread.
            TaskRunner.runOnMainThread(() -> {
                if (mapState.getMapAccess().getMapProvider() != null) {
                    CameraUtils.moveCameraToBoundsCenter(
                            mapState.getMapAccess().getMapProvider(),
                            boundsBuilder.build(),
                            0,
                            moveCamera,
                            durationMs,
                            instantCameraAnimation,
                            finalZoomCutoff,
                            null);
                }

                if (null != listener) {
                    listener.onSuccess();
                }
            });
        } else if (null != listener) {
            listener.onSuccess();
        }

        // The selection runs on a new thread even for an empty list, so every accepted call
        // reaches LOCATIONS_LOADED.
        renderThread = TaskRunner.newThread(() -> applySelection(locations));
        renderThread.start();
        return true;
    }

    /**
     * Posts a runnable to the render loop executor.
     */
    void postRender(Runnable runnable){
        renderExecutor.post(runnable);
    }

    /**
     * Turns a floor selection into its floor index for the hub's floor-selected listener, when one
     * is set.
     */
    private static class FloorChangeForwarder implements FloorSelectionAdapter {
        private final MapListenerHub listenerHub;

        FloorChangeForwarder(MapListenerHub listenerHub) {
            this.listenerHub = listenerHub;
        }

        @Override
        public void onFloorSelected(MPFloor selectedFloor) {
            if (listenerHub.getFloorSelectedListener() != null) {
                listenerHub.getFloorSelectedListener().onFloorSelected(selectedFloor.getFloorIndex());
            }
        }
    }

    /**
     * Stores each position result in the map state; positioning start and failure are ignored.
     */
    private static class PositionUpdateListener implements OnPositionUpdateListener {

        private final MapHost mapHost;

        PositionUpdateListener(MapHost mapHost1) {
            this.mapHost = mapHost1;
        }

        @Override
        public void onPositionUpdate(MPPositionResultInterface mpPositionResult) {
            mapHost.getMapState().setPositionResult(mpPositionResult);

        }

        @Override
        public void onPositioningStarted(MPPositionProvider positionProvider) {
        }

        @Override
        public void onPositionFailed(MPPositionProvider positionProvider) {
        }
    }

    /**
     * Routes location source changes into processState. Updated locations go to the location
     * update listeners first, and status changes other than AVAILABLE are ignored.
     */
    private static class LocationsUpdatedListener implements LocationsListener {

        private final MapRenderLoop renderLoop;

        LocationsUpdatedListener(MapRenderLoop renderLoop) {
            this.renderLoop = renderLoop;
        }

        @Override
        public void onLocationsUpdated(List locations, int sourceId) {
            // For updates, the registry dispatch comes before processState; removals go to
            // processState only.
            LocationUpdateRegistry.getInstance().dispatchLocations(locations);
            renderLoop.processState();
        }

        @Override
        public void onLocationsRemoved(List locations, int sourceId) {
            renderLoop.processState();
        }

        @Override
        public void onStatusChanged(MPLocationSourceStatus status, int sourceId) {
            if (status == MPLocationSourceStatus.AVAILABLE) {
                renderLoop.processState();
            }
        }
    }
}

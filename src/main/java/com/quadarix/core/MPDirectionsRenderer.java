/*
 * Draws one leg of a route at a time on the map and keeps that leg, its markers and its stop icons
 * in step with the floor being shown. setRoute, nextLeg, previousLeg and selectLegIndex each
 * replace the immutable RouteSelection held in selectedRoute, post a floor change to the main
 * thread, call renderFloor and notify the leg listener. renderFloor takes a snapshot of the
 * selection on a background task, builds the start marker, the end marker and the stop models,
 * then posts the polyline, markers and an optional camera move to the route renderer on the main
 * thread. The end marker comes either from a synchronous search for nearby locations or from the
 * first step type of the next leg, drawn as an icon plus text pill in colors from
 * MPDirectionsLabel. Floor changes on the map re-render without moving the camera, and clicks on
 * markers move between legs.
 */
package com.quadarix.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

/**
 * Use this class on an instance of MapControl that renders a route. Given a route, the selected leg is rendered on its floor,
 * with a transition marker where the route changes floors.
 *
 * @see MapControl
 * @see MPRoute
 */
public final class MPDirectionsRenderer {

    /**
     * Log tag used when RouteSelection logs an out-of-range leg index outside developer mode.
     */
    final static String TAG = "MPDirectionsRenderer";
    /**
     * Icon id given to the end marker of the rendered leg; the marker click listener matches it
     * and calls nextLeg.
     */
    public final static String ROUTE_END_TAG = "END_MARKER";
    /**
     * Icon id given to the start marker; the click listener matches it and calls previousLeg.
     */
    public final static String ROUTE_START_TAG = "START_MARKER";
    /**
     * Step type names matched case-insensitively against the highway value of a step, by position:
     * index i selects stepIconResIds[i], so "steps" at index 2 selects the stairs drawable.
     * MPDirectionsLabel.Builder also uses these entries as its icon keys.
     */
    public final static String[] ACTION_NAMES =
            {"elevator",
                    "escalator",
                    "steps",
                    "travelator",
                    "ramp",
                    "wheelchairlift",
                    "wheelchairramp",
                    "ladder"};
    /**
     * Text size for transition labels, converted through DimensionUtils.toPixels before it reaches
     * createLabelBitmap.
     */
    private final static int MARKER_TEXT_SIZE_SP = 11;
    /**
     * Width and height, converted to pixels, of the start marker bitmap.
     */
    private final static int ICON_SIZE_DP = 20;
    /**
     * Icon key looked up in the label when the next leg's step type matches no entry in
     * ACTION_NAMES; it equals the key used by MPDirectionsLabel.Builder.setGeneralIcon.
     */
    private static final String TEXT_FALL_BACK_NAME = "general";

    /**
     * Must keep the same order as ACTION_NAMES and no more entries: the lookup loops run to this
     * array's length and read ACTION_NAMES at the same index.
     */
    private final int[] stepIconResIds = {R.drawable.misdk_level_elevator,
            R.drawable.misdk_level_escalator,
            R.drawable.misdk_level_stairs,
            R.drawable.misdk_level_travelator,
            R.drawable.misdk_level_ramp,
            R.drawable.misdk_level_wheelchairlift,
            R.drawable.misdk_level_wheelchairramp,
            R.drawable.misdk_level_ladder,
    };
    private final Context context;
    /**
     * Two-argument format: the current leg's end floor name, then the next leg's end floor name;
     * with floor names "1" and "3" it gives the level text, " 1 -> ", the level text again and "
     * 3".
     */
    private final String legTransitionFormat;
    /**
     * Label text for the end marker when no step-specific transition can be shown.
     */
    private final String nextText;
    /**
     * Start marker icon, rasterized once in the constructor and reused for every leg.
     */
    private final Bitmap stepBitmap;
    private final MapControl mapControl;
    /**
     * Null when MapControl has no map provider; each render path checks it, so selection methods
     * then only update state and notify listeners.
     */
    private final MPIRouteRenderer routeRenderer;
    /**
     * Set together with contextualInfoSettings; true exactly when those settings are non-null.
     */
    private boolean hasContextualInfo = false;
    private OnLegSelectedListener legSelectedListener;
    private MPContextualInfoSettings contextualInfoSettings;
    /**
     * Always replaced with a new object and never changed in place, so a background render that
     * copies it into a local sees one route and leg index together.
     */
    private RouteSelection selectedRoute;
    /**
     * Duration, in milliseconds, passed to routeRenderer.apply together with the two animation
     * flags on each render.
     */
    private int polylineAnimationDuration = 6000;
    private boolean animatePolyline = true;
    private boolean animatePolylineFlag = true;
    /**
     * These three camera settings are passed to routeRenderer.moveCamera only when a render is
     * asked to move the camera.
     */
    private MPCameraViewFitMode cameraViewFitMode = MPCameraViewFitMode.FIRST_STEP_ALIGNED;
    private float cameraViewTilt = 0;
    private int cameraAnimationDuration = 1000;
    private boolean cameraAnimationEnabled = true;
    /**
     * When false, renderFloor passes null for the start and end markers, while the stops are still
     * drawn.
     */
    private boolean routeLegButtonsShown = true;
    /**
     * Starts with the Builder defaults; read on each createLabelBitmap call, so setLabel affects
     * markers built afterwards.
     */
    private MPDirectionsLabel label;
    /**
     * Icon provider used for any stop whose counter has no entry in the selection's stop icon map.
     */
    private MPRouteStopIconProvider defaultStopIconProvider;
    private int polylineColor;
    private int polylineBackgroundColor;

    /**
     * Resolves a context, loads strings, colors and the start marker bitmap, then hooks floor
     * changes and marker clicks into leg selection.
     */
    public MPDirectionsRenderer(MapControl mapControl) {
        this.mapControl = mapControl;
        // Falls back to the application context; if both are null the constructor throws, because
        // every string, color and drawable below needs a context.
        this.context = mapControl.getContext() != null ? mapControl.getContext() : QuadaRix.getApplicationContext();

        if (context == null) {
            throw new IllegalStateException("MapControl context null, cannot fetch resources");
        }

        // Built once from the level string so formatLegTransition only substitutes the two floor
        // names.
        legTransitionFormat = context.getString(R.string.misdk_level) + " %1$s -> " + context.getString(R.string.misdk_level) + " %2$s";
        nextText = context.getString(R.string.misdk_next);


        polylineColor = ContextCompat.getColor(context, R.color.misdk_directionsLegColor);
        polylineBackgroundColor = ContextCompat.getColor(context, R.color.misdk_directionsBackgroundLegColor);

        // Let's keep the directions on the selected floor level when floor selection changes.
        mapControl.addOnFloorUpdateListener((building, floorIndex) -> renderFloor(floorIndex, false));

        stepBitmap = BitmapUtils.fromResource(R.drawable.misdk_step, 0, DimensionUtils.toPixels(ICON_SIZE_DP), DimensionUtils.toPixels(ICON_SIZE_DP), false, true);

        label = new MPDirectionsLabel.Builder().build();
        defaultStopIconProvider = new MPRouteStopIconConfig.Builder(context).setNumbered(true).build();

        // With no map provider routeRenderer stays null, and no marker click listener is
        // registered.
        if (mapControl.getMapProvider() != null) {
            routeRenderer = mapControl.getMapProvider().getRouteRenderer();
            this.routeRenderer.setOnRouteMarkerClickedListener(new MPIRouteRenderer.MPOnRouteMarkerClickedListener() {
                @Override
                public void onRouteMarkerClicked(String id) {
                    // Only the start and end tags are acted on; stop markers carry ids such as
                    // "stopId_2" and reach onStopClicked instead, so other ids fall to default.
                    switch (id) {
                        case ROUTE_START_TAG:
                            previousLeg();
                            break;

                        case ROUTE_END_TAG:
                            //When the end route marker is clicked, go the next leg.
                            nextLeg();
                            break;
                        default:
                            break;
                    }
                }

                // The value received is used directly as a leg index, passing through
                // selectLegIndex and RouteSelection's range check.
                @Override
                public void onStopClicked(int stop) {
                    //When a numbered icon is selected, select the corresponding route leg.
                    selectLegIndex(stop);
                }
            });
        } else {
            routeRenderer = null;
        }
    }


    /**
     * Remove route from the map, if available.
     */
    public void clear() {
        // Cleared first so later renders, such as those triggered by floor changes, find no
        // selection and only clear the renderer.
        this.selectedRoute = null;
        if (routeRenderer != null) {
            // Posted to the main thread, where all route renderer calls in this class run.
            TaskRunner.runOnMainThread(routeRenderer::clear);
        }
    }

    /**
     * @return the index of the floor for the current selected leg
     */
    public int getSelectedLegFloorIndex() {
        // Integer.MAX_VALUE stands for no selected route.
        return selectedRoute != null ? selectedRoute.getFloorIndex() : Integer.MAX_VALUE;
    }

    /**
     * @return true if the navigation buttons are shown.
     * @see #showRouteLegButtons(boolean)
     */
    public boolean isRouteLegButtonsShown() {
        return this.routeLegButtonsShown;
    }

    /**
     * Jump to the next leg of the route and select the floor of that leg.
     */
    public void nextLeg() {
        // Clamps to the last leg: on a three-leg route at index 2 the index stays 2, yet the floor
        // is still selected, the leg re-rendered and the listener called again.
        if (this.selectedRoute != null) {
            this.selectedRoute = new RouteSelection(selectedRoute.getRoute(), Math.min(selectedRoute.getLegIndex() + 1, selectedRoute.getRoute().getLegs().size() - 1), this.selectedRoute.getStopIcons());
            // The posted task reads selectedRoute when it runs, so it selects the floor of
            // whatever selection is current at that moment.
            TaskRunner.runOnMainThread(() -> {
                // switch to the new routes' floor
                if (selectedRoute != null) {
                    mapControl.selectFloor(selectedRoute.getFloorIndex());
                }
            });
            // Let's also render the selected floor
            renderFloor(selectedRoute.getFloorIndex(), true);
            // Called on the caller's thread right away, before the background render has drawn
            // anything.
            if (this.legSelectedListener != null) {
                this.legSelectedListener.onLegSelected(selectedRoute.getLegIndex());
            }
        }
    }

    /**
     * Jump to the previous leg of the route and select the floor of that leg.
     */
    public void previousLeg() {
        if (this.selectedRoute != null) {
            // Clamps at 0, so on the first leg this re-renders leg 0 and notifies the listener
            // again.
            this.selectedRoute = new RouteSelection(selectedRoute.getRoute(), Math.max(selectedRoute.getLegIndex() - 1, 0), this.selectedRoute.getStopIcons());
            TaskRunner.runOnMainThread(() -> {
                // switch to the new routes' floor
                if (this.selectedRoute != null) {
                    mapControl.selectFloor(this.selectedRoute.getFloorIndex());
                }
            });
            // Let's also render the selected floor
            renderFloor(this.selectedRoute.getFloorIndex(), true);

            if (this.legSelectedListener != null) {
                this.legSelectedListener.onLegSelected(selectedRoute.getLegIndex());
            }
        }
    }

    /**
     * Select a specific leg of the previously set route. Does nothing if no route has been set.
     *
     * @param index the index of the leg to be rendered
     * @throws IllegalStateException in developer mode, in case index is out of bounds of the route
     * @see #setRoute(MPRoute)
     */
    public void selectLegIndex(int index) throws IllegalStateException {
        if (this.selectedRoute != null) {
            // The index is not clamped here; RouteSelection throws in developer mode, otherwise
            // logs and clamps, so index 7 on a three-leg route becomes 2 and -1 becomes 0.
            this.selectedRoute = new RouteSelection(selectedRoute.getRoute(), index, this.selectedRoute.getStopIcons());

            TaskRunner.runOnMainThread(() -> {
                // switch to the new routes' floor
                if (this.selectedRoute != null) {
                    mapControl.selectFloor(this.selectedRoute.getFloorIndex());
                }
            });
            // Let's also render the selected floor
            renderFloor(this.selectedRoute.getFloorIndex(), true);

            if (this.legSelectedListener != null) {
                this.legSelectedListener.onLegSelected(selectedRoute.getLegIndex());
            }
        }
    }

    /**
     * Select if an active leg of the previous set directions should be animated.
     *
     * @param isEnabled               true if polyline should be animated, false otherwise
     * @param isFlagEnabled           whether a dedicated flag on the polyline should be animated
     * @param animationDurationMillis the duration in milliseconds of the animation
     */
    public void setAnimatedPolyline(boolean isEnabled, boolean isFlagEnabled, int animationDurationMillis) {
        // Animation settings are read when the next render is posted; the leg already drawn keeps
        // its settings.
        this.animatePolyline = isEnabled;
        this.animatePolylineFlag = isFlagEnabled;
        this.polylineAnimationDuration = animationDurationMillis;
    }

    /**
     * Set the duration of the camera animation. A duration of 0 or less disables the camera animation.
     *
     * @param animationDurationMillis the duration in milliseconds of the animation
     */
    public void setCameraAnimationDuration(int animationDurationMillis) {
        // A duration of 0 or less turns the animation off but is still stored and passed to
        // moveCamera.
        this.cameraAnimationEnabled = animationDurationMillis > 0;
        this.cameraAnimationDuration = animationDurationMillis;
    }

    /**
     * set actual mode in {@link MPCameraViewFitMode}
     *
     * @see #setCameraViewTilt(float)
     */
    public void setCameraViewFitMode(MPCameraViewFitMode mode) {
        this.cameraViewFitMode = mode;
    }

    /**
     * Set the desired angle tilt for the 3D view to try to render it with.
     *
     * @param tilt Camera tilt in degrees
     * @see #setCameraViewFitMode(MPCameraViewFitMode)
     */
    public void setCameraViewTilt(float tilt) {
        this.cameraViewTilt = tilt;
    }

    /**
     * Takes effect from the next render; stops with their own provider in the route's stop icon
     * map ignore it.
     */
    public void setDefaultRouteStopIconConfig(MPRouteStopIconProvider config){
        this.defaultStopIconProvider = config;
    }


    /**
     * Replaces all label colors and icons for markers built afterwards; markers already drawn keep
     * their bitmaps.
     */
    public void setLabel(MPDirectionsLabel label) {
        this.label = label;
    }

    /**
     * Set a callback to be called whenever the selected leg of the previous set directions changes.
     */
    public void setOnLegSelectedListener(OnLegSelectedListener listener) {
        this.legSelectedListener = listener;
    }

    /**
     * sets the polyline and polyline outline color
     * @param lineColor desired polyline color
     * @param lineBackgroundColor desired backgroundColor.
     */
    public void setPolylineColors(int lineColor, int lineBackgroundColor){
        this.polylineColor = lineColor;
        this.polylineBackgroundColor = lineBackgroundColor;

    }

    /**
     * Draw the route, starting with its first leg. A transition marker is shown where the route changes floors.
     *
     * @param directions to display.
     * @throws IllegalStateException if the route is null.
     */
    public void setRoute(MPRoute directions) throws IllegalStateException {
        // A null stop icon map becomes an empty map, so every stop uses the default provider.
        setRoute(directions, null);
    }

    /**
     * Read when a render is posted, so the change shows on the next render.
     */
    public void showRouteLegButtons(boolean show) {
        this.routeLegButtonsShown = show;
    }

    /**
     * Non-null settings switch the end marker to the nearby location search in findContextualStop;
     * null switches it back to step-based markers.
     */
    public void useContentOfNearbyLocations(MPContextualInfoSettings settings) {
        this.contextualInfoSettings = settings;
        this.hasContextualInfo = settings != null;
    }

    /**
     * Draw the route, starting with its first leg. A transition marker is shown where the route changes floors.
     *
     * @param directions to display.
     * @param stopIcons map from stop index to the desired icon configuration for that stop
     * @throws IllegalStateException if the route is null.
     */
    public void setRoute(MPRoute directions, Map <Integer,MPRouteStopIconProvider> stopIcons) {

        // Starts at leg 0 and copies the stop icon map; a null route throws from RouteSelection
        // before selectedRoute is replaced, so the previous selection stays.
        this.selectedRoute = new RouteSelection(directions, 0, stopIcons);

        // switch to the new routes' floor
        TaskRunner.runOnMainThread(() -> {
            if (this.selectedRoute != null) {
                mapControl.selectFloor(this.selectedRoute.getFloorIndex());
            }
        });
        // The floor index is the end floor of leg 0; the background render compares it against a
        // fresh snapshot of selectedRoute.
        renderFloor(this.selectedRoute.getFloorIndex(), true);
    }

    /**
     * Runs the whole build on a background task and touches the route renderer only through tasks
     * posted to the main thread.
     */
    private void renderFloor(final int floorIndex, final boolean moveCamera) {
        TaskRunner.runInBackground(() -> {
            // Single read of selectedRoute so that later reassignment from another thread cannot
            // mix legs within this render.
            final RouteSelection selection = selectedRoute;
            if (routeRenderer == null) {
                return;
            }

            // Example: the selected leg ends on floor 2 and the map shows floor 0; the leg is
            // cleared and only the route's stops on floor 0 are drawn.
            if (selection == null || !(floorIndex == selection.getFloorIndex())) {
                //If we are not on the selected route floor or no route is selected, then clear the route renderer
                TaskRunner.runOnMainThread(routeRenderer::clear);

                //If there is a selected route we still want to render the stops on the map.
                if (selection != null) {
                    // Stops are still gathered on the background task; only the renderer call
                    // moves to the main thread.
                    final List stops = getStopsForFloor(floorIndex);
                    TaskRunner.runOnMainThread(() -> routeRenderer.setRouteStops(stops));
                }
                return;
            }
            List stops = getStopsForFloor(floorIndex);

            final MPRouteLeg leg = selection.getRoute().getLegs().get(selection.getLegIndex());
            // One-element array so the worker-thread lambda below can hand its result back.
            final MPStopModel[] rendererEndStop = {null};

            MPStopModel routeStartStop = null;
            // A leg whose start reason is "stop_reached", in any case, gets no start marker; a
            // null reason counts as not reached.
            if (leg.getLegStartReason() == null ||
                    !leg.getLegStartReason().equalsIgnoreCase("stop_reached")) {
                MPLatLng start = leg.getStartLocation().getLatLng();
                routeStartStop = this.createStop(stepBitmap, new MPPoint(start));
                routeStartStop.setIconId(ROUTE_START_TAG);
                routeStartStop.setIconPlacement(MPIconPlacement.RIGHT);
            }

            MPStopModel routeEndStop = null;
            // Same rule at the end: a leg ending at a reached stop gets no end marker, since
            // getStopsForFloor draws that stop.
            if (leg.getLegEndReason() == null ||
                    !leg.getLegEndReason().equalsIgnoreCase("stop_reached")) {
                MPLatLng end = leg.getEndLocation().getLatLng();

                // The search runs on a worker thread while this background task waits on the
                // latch; countDown sits in finally so the wait ends even if the search throws. An
                // interrupted wait or a null result leaves no end marker, and the step-based path
                // below is not tried.
                if (this.hasContextualInfo) {
                    CountDownLatch countDownLatch = new CountDownLatch(1);
                    TaskRunner.runOnWorkerThread(() -> {
                        try {
                            rendererEndStop[0] = findContextualStop(selection, this.contextualInfoSettings);
                        } finally {
                            countDownLatch.countDown();
                        }
                    });
                    try {
                        countDownLatch.await();
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                } else if (selection.getLegIndex() != selection.getRoute().getLegs().size() - 1) {
                    // Resolve transition icon
                    MPRouteLeg nextLeg = selection.getRoute().getLegs().get(selection.getLegIndex() + 1);
                    // Without contextual info and on the last leg, this branch is skipped and no
                    // end marker is made. The transition type is the highway value of the next
                    // leg's first step.
                    String action = nextLeg.getSteps().get(0).getHighway();
                    int transitionIconResId = -1;

                    // Linear search by position; an unknown step type leaves the id at -1 and
                    // leads to the general marker below.
                    for (int i = 0; i < this.stepIconResIds.length; i++) {
                        if (action.equalsIgnoreCase(ACTION_NAMES[i])) {
                            transitionIconResId = this.stepIconResIds[i];
                            break; // exit on first match
                        }
                    }

                    // Both names are end floors: this leg ends on the current floor, and the next
                    // leg ends on the floor it transitions to.
                    String currentFloorName = leg.getEndFloorName();
                    String nextFloorName = nextLeg.getEndFloorName();

                    Bitmap bitmap;
                    //if an id is found the resource is loaded and used to represent the transition link
                    if (transitionIconResId != -1) {
                        // Uses the built-in drawable for the step type; icons set per step type on
                        // MPDirectionsLabel are not looked up on this path.
                        bitmap = this.getDrawableBitmap(transitionIconResId);

                        rendererEndStop[0] = this.createLabeledStop(bitmap, new MPPoint(end), this.formatLegTransition(currentFloorName, nextFloorName));
                    }

                    //Else we use the general transition marker
                    if (rendererEndStop[0] == null) {
                        if (label.hasIcon(TEXT_FALL_BACK_NAME)) {
                            rendererEndStop[0] = this.createLabeledStop(this.label.getIcon(TEXT_FALL_BACK_NAME), new MPPoint(end), this.nextText);
                        } else {
                            rendererEndStop[0] = this.createLabeledStop(this.getDrawableBitmap(R.drawable.misdk_step), new MPPoint(end), this.nextText);
                        }
                    }

                }
                // Tagging with ROUTE_END_TAG makes clicks on this marker call nextLeg.
                if (rendererEndStop[0] != null) {
                    rendererEndStop[0].setIconId(ROUTE_END_TAG);
                    rendererEndStop[0].setIconPlacement(MPIconPlacement.RIGHT);
                }

                routeEndStop = rendererEndStop[0];
            }
            // Copied into final locals so the main-thread lambda can use them.
            final MPStopModel finalRouteStartStop = routeStartStop;
            final MPStopModel finalRouteEndStop = routeEndStop;

            TaskRunner.runOnMainThread(() -> {
                if (routeRenderer != null) {
                    // Colors and animation settings are read here on the main thread, not at
                    // snapshot time; stops are passed even when the leg buttons are hidden.
                    routeRenderer.apply(leg.getPoints(), this.polylineBackgroundColor, this.polylineColor, 8, 5, animatePolyline, animatePolylineFlag, polylineAnimationDuration, routeLegButtonsShown ? finalRouteStartStop : null, routeLegButtonsShown ? finalRouteEndStop : null, stops);
                    if (moveCamera) {
                        // The current viewport's four edges are passed along so the camera fit can
                        // take them into account.
                        ViewportBounds viewport = mapControl.getViewport().getBounds();

                        routeRenderer.moveCamera(leg.getPoints(), cameraAnimationEnabled, cameraAnimationDuration, cameraViewTilt, cameraViewFitMode, viewport.getLeft(), viewport.getTop(), viewport.getRight(), viewport.getBottom());
                    }
                }
            });
        });
    }

    /**
     * Called with the current leg's end floor name first and the next leg's end floor name second,
     * matching the order in legTransitionFormat.
     */
    private String formatLegTransition(String endFloorLevelName, String startFloorName) {
        return String.format(this.legTransitionFormat, endFloorLevelName, startFloorName);
    }

    /**
     * Merges icon and text into one bitmap, so the resulting stop has a single image.
     */
    private MPStopModel createLabeledStop(Bitmap icon, MPPoint point, String text) {
        Bitmap stopIcon = createLabelBitmap(text,
                DimensionUtils.toPixels(MARKER_TEXT_SIZE_SP),
                icon);
        return new MPStopModel(point, stopIcon);
    }

    private MPStopModel createStop(Bitmap icon, MPPoint point) {
        return new MPStopModel(point, icon);
    }

    /**
     * Returns null when a non-null provider has no default image, which makes getStopsForFloor
     * skip the stop. MPRouteStopIconConfig builds a per-stop image from the number passed in and
     * keeps its anchor; other providers give their fixed image.
     */
    private MPStopModel createStopFromProvider(MPRouteStopIconProvider config, MPPoint point, Integer stopID) {
        if(config != null && config.getImage() == null) {
            return null;
        }

        if(config instanceof MPRouteStopIconConfig) {
            MPRouteStopIconConfig stopConfig = (MPRouteStopIconConfig) config;
            return new MPStopModel(point,
                    Objects.requireNonNull(stopConfig.getImage(stopID, context)), stopConfig.anchor);
        }

        return new MPStopModel(point, config.getImage());
    }

    /**
     * Builds models only for legs that end at a reached stop with a stop index and whose end
     * location is on this floor.
     */
    private List<MPStopModel> getStopsForFloor(int floorIndex) {
        List stops = new ArrayList(0);
        final RouteSelection selection = selectedRoute;
        if (selection == null) {
            return stops;
        }

        // Counts every qualifying stop across all floors, so numbering is route-wide. It is
        // incremented before the image is built: the map lookup is 0-based and the number drawn is
        // 1-based. Example: leg 0 is a stop on floor 1 and leg 2 a stop on floor 0; rendering
        // floor 0 skips leg 0 (count 1), then leg 2 looks up key 1, is drawn as 2 and gets id
        // "stopId_2".
        Integer routeIndex = 0;
        for (MPRouteLeg leg : selection.getRoute().getLegs()) {
            if (leg.getLegEndReason() != null && leg.getLegEndReason().equalsIgnoreCase("stop_reached") && leg.getStopIndex() != null) {
                if (leg.getEndLocation().getFloorIndex() == floorIndex) {
                    MPRouteStopIconProvider stopIcon = (MPRouteStopIconProvider) selection.getStopIcons().get(routeIndex);
                    MPStopModel stop = null;
                    routeIndex++;
                    if(stopIcon != null) {
                        stop = this.createStopFromProvider(stopIcon, new MPPoint(leg.getEndLocation().getLatLng()), routeIndex);
                    }else{
                        stop = this.createStopFromProvider(defaultStopIconProvider, new MPPoint(leg.getEndLocation().getLatLng()), routeIndex);
                    }

                    if(stop != null) {
                        // The id and icon id embed the leg's position in the route, and the same
                        // position is stored as the stop's leg index.
                        stop.setId("stopId_" + selection.getRoute().getLegs().indexOf(leg));
                        stop.setIconId(stop.getId());
                        stop.setLegIndex(selection.getRoute().getLegs().indexOf(leg));
                        stop.setIconPlacement(MPIconPlacement.ABOVE);
                        stops.add(stop);
                    }


                    continue;
                }else{
                    routeIndex++;
                }
            }
        }

        return stops;
    }


    /**
     * Lays out a pill: icon on the left, the label color band behind it from the icon's center,
     * and a circle closing the right end. Example: a 63 px icon and 90 px of text give radius 31.5
     * and width 184.5, a bitmap 184 px wide, a band from 31.5 to 153, a circle centered at 153,
     * and text starting at 78.75.
     */
    private Bitmap createLabelBitmap(String sequence, int textSize, Bitmap iconBitmap) {
        // The icon is always scaled to a 21 dp square, so every label has the same height whatever
        // the source size.
        int scaledSize = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                21f, this.context.getResources().getDisplayMetrics()));

        iconBitmap = Bitmap.createScaledBitmap(iconBitmap, scaledSize, scaledSize, false);

        Paint mTextPaint = new TextPaint();
        mTextPaint.setTextSize(textSize);
        mTextPaint.setColor(label.getTextColor());
        // Text width is truncated to whole pixels before being used in the layout.
        float width = (int) (mTextPaint.measureText(sequence));

        int widthB4Text = iconBitmap.getWidth();
        float radius = iconBitmap.getHeight() / 2.0f;
        float widthSum = widthB4Text + width + radius;

        // bitmap to fit icon and text
        Paint paint = new Paint();
        paint.setColor(label.getLabelColor());

        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        // Width is truncated from widthSum; the height equals the scaled icon height.
        Bitmap newBitmap = Bitmap.createBitmap((int) widthSum, iconBitmap.getHeight(), conf);

        Canvas canvas = new Canvas(newBitmap);

        canvas.drawRect(iconBitmap.getWidth() / 2.0f, 0, widthSum - radius, iconBitmap.getHeight(), paint);
        canvas.drawCircle(widthSum - radius, radius, radius, paint);
        canvas.drawBitmap(iconBitmap, 0, 0, new Paint());

        // The baseline averages the icon height and the rounded text size minus the descent, which
        // roughly centers the text vertically.
        canvas.drawText(sequence, 0 + iconBitmap.getWidth() + radius / 2.0f,
                (iconBitmap.getHeight() + Math.round(textSize - mTextPaint.descent())) / 2.0f, mTextPaint);

        return newBitmap;
    }

    /**
     * Rasterizes a drawable at its intrinsic size; mutate() keeps the bounds change from being
     * shared with other users of the same resource. Returns null when the resource cannot be
     * loaded.
     */
    private Bitmap getDrawableBitmap(int resourceId) {
        // get a reference to the drawable resource for the level shift type
        Drawable drawable = ContextCompat.getDrawable(this.context, resourceId);
        Bitmap drawableBitmap;

        if (drawable != null) {
            // copy it's bitmap
            drawable = drawable.mutate();
            drawableBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(drawableBitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);

            return drawableBitmap;
        } else {
            return null;
        }
    }

    /**
     * Runs on a worker thread and blocks on a synchronous location query near the leg's end,
     * limited by type, category, end floor and a square box. It picks the nearest hit and builds
     * the end marker according to the contextual scope, falling back to the step transition marker
     * or to null.
     */
    private MPStopModel findContextualStop(RouteSelection selection, MPContextualInfoSettings settings) {

        MPQuery query = new MPQuery.Builder()
                .setNear(selection.getLeg().getEndPoint())
                .build();

        MPPoint endPoint = selection.getLeg().getEndPoint();

        List<MPLatLng> mapExtendPoints = new ArrayList<>();
        // Points at maxDistance on bearings 0, 90, 180 and 270 from the end point; their bounds
        // form a box with half-side maxDistance around it.
        mapExtendPoints.add(GeoMath.destinationPoint(endPoint.getLatLng(), settings.getMaxDistance(), 0));
        mapExtendPoints.add(GeoMath.destinationPoint(endPoint.getLatLng(), settings.getMaxDistance(), 90));
        mapExtendPoints.add(GeoMath.destinationPoint(endPoint.getLatLng(), settings.getMaxDistance(), 180));
        mapExtendPoints.add(GeoMath.destinationPoint(endPoint.getLatLng(), settings.getMaxDistance(), 270));

        MPLatLngBounds.Builder mapExtendBounds = new MPLatLngBounds.Builder();
        for (MPLatLng latLng : mapExtendPoints) {
            mapExtendBounds.include(latLng);
        }
        MPMapExtend contextualStopMapExtend = new MPMapExtend(mapExtendBounds.build());

        MPFilter filter = new MPFilter.Builder()
                .setTypes(settings.getTypes())
                .setCategories(settings.getCategories())
                .setFloorIndex(selection.getLeg().getEndPoint().getFloorIndex())
                .setMapExtend(contextualStopMapExtend)
                .build();

        List<MPLocation> results = QuadaRix.getInstance().getLocationService().getLocationsSync(query,
                filter);

        String action = null;

        // On the last leg there is no next leg, so no transition type and no floor names are set.
        if (selection.getNextLeg() != null) {
            action = selection.getNextLeg().getSteps().get(0).getHighway();
        }

        int transitionIconResId = -1;
        String currentEndFloorName = null;
        String nextLegEndFloorName = null;
        // The floor names are set only when the step type matches, so a non-null
        // currentEndFloorName below means a known transition with a valid icon id.
        if (action != null) {
            for (int i = 0; i < this.stepIconResIds.length; i++) {
                if (action.equalsIgnoreCase(ACTION_NAMES[i])) {
                    transitionIconResId = this.stepIconResIds[i];
                    currentEndFloorName = selection.getLeg().getEndFloorName();
                    nextLegEndFloorName = selection.getNextLeg().getEndFloorName();
                    break; // exit on first match
                }
            }
        }

        // Sorting changes the returned list in place, nearest first.
        if (!results.isEmpty() && results.size() > 0) {
            // Sort so we get closes location first
            results = sortByDistance(results, endPoint);
            MPLocation nearest = results.get(0);
            Bitmap nearestIcon = nearest.getMarkerBitmap();

            // The nearest hit must be strictly closer than maxDistance and have a marker bitmap;
            // otherwise the scope switch is skipped.
            if (nearest.getPoint().distanceTo(new MPPoint(endPoint)) < settings.getMaxDistance() && nearestIcon != null) {

                // ICON shows the location's icon with the transition or next text; NAME shows the
                // transition or step icon with the location's name; ICON_NAME shows both from the
                // location. Any other scope falls through to the fallback.
                switch (settings.getContextualInfoScope()) {

                    case ICON:
                        if (currentEndFloorName == null) {
                            return this.createLabeledStop(nearestIcon, new MPPoint(endPoint.getLatLng()), this.nextText);
                        } else {
                            return this.createLabeledStop(nearestIcon, new MPPoint(endPoint.getLatLng()), this.formatLegTransition(currentEndFloorName, nextLegEndFloorName));
                        }
                    case NAME:
                        if (currentEndFloorName == null) {
                            return this.createLabeledStop(getDrawableBitmap(R.drawable.misdk_step), new MPPoint(endPoint.getLatLng()), nearest.getName());
                        } else {
                            return this.createLabeledStop(getDrawableBitmap(transitionIconResId), new MPPoint(endPoint.getLatLng()), nearest.getName());
                        }
                    case ICON_NAME:
                        return this.createLabeledStop(nearestIcon, new MPPoint(endPoint.getLatLng()), nearest.getName());
                    default:
                        break;
                }
            }
        }

        // Without a usable nearby location, a known transition still gets its usual marker;
        // otherwise null, and the leg has no end marker.
        if (currentEndFloorName != null) {
            return this.createLabeledStop(getDrawableBitmap(transitionIconResId), new MPPoint(endPoint.getLatLng()), this.formatLegTransition(currentEndFloorName, nextLegEndFloorName));
        }

        return null;
    }

    /**
     * Sorts the given list in place by ascending distance to the point and returns that same list.
     */
    private List<MPLocation> sortByDistance(List<MPLocation> locations, MPPoint relationPoint) {
        Collections.sort(locations, (l1, l2) -> Double.compare(l1.getPoint().distanceTo(relationPoint), l2.getPoint().distanceTo(relationPoint)));

        return locations;
    }

    /**
     * Immutable snapshot of a route, a leg index kept in range, and a private copy of the stop
     * icon map.
     */
    private static final class RouteSelection {
        private final MPRoute route;
        private final int legIndex;
        private final Map stopIcons;

        RouteSelection(MPRoute route, int legIndex, Map stopIcons) {
            // A null route always throws, in developer mode or not.
            if (route == null) {
                this.route = null;
                throw new IllegalStateException("Invalid route selection! Route is null!");
            }

            // Out-of-range indexes throw only in developer mode; otherwise negatives clamp to 0
            // and too-large values to the last leg.
            if (!isValidLegIndex(route, legIndex)) {
                if (MPDebugLog.isDeveloperMode()) {
                    throw new IllegalStateException("Invalid route selection! Selected leg index is out of bounds!");
                }

                MPDebugLog.LogE(TAG, "Invalid route selection! Selected leg index is out of bounds!");

                if (legIndex < 0) {
                    this.legIndex = 0;
                } else {
                    this.legIndex = route.getLegs().size() - 1;
                }

                this.route = route;

            } else {
                this.route = route;
                this.legIndex = legIndex;
            }
            // Copied so later changes to the caller's map do not reach the selection; a null map
            // becomes empty.
            this.stopIcons = stopIcons != null ? new HashMap(stopIcons) : new HashMap(0);
        }


        /**
         * A leg's floor is taken from its end location, which is also the floor compared in
         * renderFloor and used for floor selection.
         */
        int getFloorIndex() {
            return (int) route.getLegs().get(legIndex).getEndLocation().getFloorIndex();
        }

        public Map getStopIcons(){
            return this.stopIcons;
        }

        MPRouteLeg getLeg() {
            return route.getLegs().get(legIndex);
        }

        int getLegIndex() {
            return legIndex;
        }

        /**
         * Returns null on the last leg, which findContextualStop uses to skip transition labels.
         */
        MPRouteLeg getNextLeg() {
            if (route.getLegs().size() > legIndex + 1) {
                return route.getLegs().get(legIndex + 1);
            }

            return null;
        }

        /**
         * Two selections are equal when they hold the same route object and leg index; the stop
         * icon map is not compared.
         */
        @Override
        public boolean equals(Object other) {
            if (other instanceof com.quadarix.core.MPDirectionsRenderer.RouteSelection) {
                com.quadarix.core.MPDirectionsRenderer.RouteSelection that = (com.quadarix.core.MPDirectionsRenderer.RouteSelection) other;

                return (this.route == that.route && this.legIndex == that.legIndex);
            }
            return false;
        }

        MPRoute getRoute() {
            return route;
        }

        /**
         * Valid indexes run from 0 to size - 1; a three-leg route accepts 0, 1 and 2.
         */
        private boolean isValidLegIndex(MPRoute route, int legIndex) {
            int legsCount = route.getLegs().size() - 1;

            if (legsCount < legIndex || legIndex < 0) {
                return false;
            }

            return true;
        }
    }
}

/*
 * Drives the SDK's map end to end under Robolectric: each test starts from setup that starts
 * StandInServers, loads solution "demo", builds a MapView in an 480x800 dp activity, creates a
 * MapControl and waits until the camera over the campus shows the floor's locations. Tests then
 * act as an app would (floor switch, taps, filters, camera animation, directions, positioning,
 * live data) and read results straight from the Mapbox style's GeoJSON sources, layers and view
 * annotations through the private helpers. Waiting goes through await and until, so the main
 * looper keeps running while asynchronous SDK work finishes. Teardown destroys the SDK so the next
 * test loads afresh.
 */
package com.quadarix.core;

import static com.quadarix.core.QuadaRixJobsTest.await;
import static com.quadarix.core.QuadaRixJobsTest.until;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.maps.CameraState;
import com.mapbox.maps.MapView;
import com.mapbox.maps.ScreenCoordinate;
import com.mapbox.maps.extension.style.layers.LayerKt;
import com.mapbox.maps.extension.style.sources.SourceKt;
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource;
import com.quadarix.mapbox.MPMapConfig;
import com.quadarix.core.errors.MIError;
import com.quadarix.core.models.MPCameraEvent;
import com.quadarix.core.models.MPCameraPosition;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.livedata.LiveDataManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import servers.IndoorMapsService;
import servers.MqttBroker;
import servers.StandInServers;

/** The map's jobs as an app does them: MapControl on the Mapbox stand-in, on the stand-in service's solution "demo". */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class MapJobsTest {
    /**
     * Created in setup and read by every helper that inspects the style's sources, layers and
     * child views.
     */
    private MapView mapView;
    /**
     * The control under test, set only when MapControl.create reports no error; otherwise it stays
     * null and the camera move in setup throws.
     */
    private MapControl control;

    @Before
    public void showNorthCampus() throws Exception {
        // The servers must be up before load, since loading "demo" fetches from them; a null
        // result from await means load reported no error.
        StandInServers.start();
        assertNull(await(done -> QuadaRix.load(RuntimeEnvironment.getApplication(), "demo", done::complete)));
        // The MapView is set as content before setup so the activity lifecycle lays it out at the
        // configured screen size, which pixelForCoordinate and the camera fit rely on.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class);
        mapView = new MapView(activity.get());
        activity.get().setContentView(mapView);
        activity.setup();
        MPMapConfig config = new MPMapConfig.Builder(activity.get(), mapView.getMapboxMap(), mapView, "demo", true)
                .setShowUserPosition(true).setInfoWindowAdapter(marker -> {
                    // Each info window is a TextView holding the marker id, which is what
                    // infoWindows later reads back and compares to location ids.
                    TextView window = new TextView(activity.get());
                    window.setText(marker.getId());
                    return window;
                }).build();
        // The callback hands on the control only when error is null, so a failed create makes
        // await yield null.
        control = await(done -> MapControl.create(config, (mapControl, error) -> done.complete(error == null ? mapControl : null)));
        // Lets the map finish its first style load before the camera is moved.
        idle(500);
        // Places the camera over the campus at zoom 18.5 so floor 0's locations come into view and
        // are drawn.
        control.getMapProvider().getCameraOperator().moveCamera(new MPLatLng(55.68, 12.57), 18.5f);
        until(() -> shows("MIGeoJsonSource", "a-cafe", "a-toilet-0", "hall-aarea"));
    }

    @After
    public void destroy() {
        QuadaRix.destroy();
    }

    @Test
    public void theMapDrawsTheFloorsLocationsByTheirDisplayRulesWithTheBuildingOutlineAndFloorPlan() {
        List<Feature> features = features("MIGeoJsonSource");
        // ids sorts, so this list is in alphabetical order, not drawing order.
        assertEquals(Arrays.asList("a-cafe", "a-cafe2d", "a-cafearea", "a-reception", "a-toilet-0", "hall-a-0area", "hall-aarea"), ids(features));
        Feature cafe = feature(features, "a-cafe");
        assertEquals("Cafe", cafe.getStringProperty("formattedLabel"));
        // The icon and the 2D model must be registered as style images under the ids the features
        // carry, or the layers would reference missing images.
        assertTrue(mapView.getMapboxMap().getStyle().hasStyleImage(cafe.getStringProperty("iconId")));
        assertTrue(mapView.getMapboxMap().getStyle().hasStyleImage(feature(features, "a-cafe2d").getStringProperty("model2DImageId")));
        assertTrue(feature(features, "a-reception").getBooleanProperty("is3DFeature"));
        assertEquals("#333333", feature(features, "hall-aarea").getStringProperty("strokeColor"));
    }

    @Test
    public void aFloorSwitchRedrawsAndALocationIsSelectedByATapAndThroughTheApi() throws Exception {
        List<String> selected = new ArrayList<>();
        // A null selection is recorded as null, so a deselect between the two selections would
        // show up in the list.
        control.setOnLocationSelectedListener(location -> selected.add(location == null ? null : location.getName()));
        control.selectFloor(1);
        until(() -> shows("MIGeoJsonSource", "a-oak", "a-office", "hall-a-1area") && shows("extrusionSource", "a-oak"));
        MPPoint oak = QuadaRix.getLocationById("a-oak").getPosition();
        // The tap goes to the screen pixel of the oak room's position, so selection here goes
        // through the map's click handling rather than the API.
        tap(mapView.getMapboxMap().pixelForCoordinate(Point.fromLngLat(oak.getLng(), oak.getLat())));
        until(() -> selected.size() == 1 && infoWindows().equals(Collections.singletonList("a-oak")));
        control.selectLocation(QuadaRix.getLocationById("b-canteen"), new MPSelectionBehavior.Builder().build());
        until(() -> shows("MIGeoJsonSource", "b-canteen") && infoWindows().equals(Collections.singletonList("b-canteen")));
        assertEquals(Arrays.asList("Meeting room Oak", "Canteen"), selected);
        // Selecting the canteen through the API leaves floor index 0 current, although floor 1 was
        // selected earlier.
        assertEquals(0, control.getCurrentFloorIndex());
    }

    @Test
    public void aFilterFitsTheCameraToWhatItFindsAndAnimationsSendTheirCameraEvents() throws Exception {
        List<MPCameraEvent> events = new ArrayList<>();
        control.addOnCameraEventListener(events::add);
        control.selectFloor(1);
        MPFilter meetingRooms = new MPFilter.Builder().setCategories(Collections.singletonList("meeting")).build();
        // A one-element array lets the anonymous listener set a flag the until lambda can read.
        boolean[] filtered = {false};
        control.setFilter(meetingRooms, new MPSuccessListener() {
            @Override public void onSuccess() {
                filtered[0] = true;
            }

            // Failure does nothing, so filtered stays false and the wait below does not end.
            @Override public void onFailure() {
            }
        });
        until(() -> filtered[0] && shows("MIGeoJsonSource", "a-oak", "b-pine"));
        CameraState fitted = mapView.getMapboxMap().getCameraState();
        // The fitted center lies midway between the two latitudes: (55.68025 + 55.67025) / 2 =
        // 55.67525, within 1e-6.
        assertEquals((55.68025 + 55.67025) / 2, fitted.getCenter().latitude(), 1e-6);
        assertEquals(14.95, fitted.getZoom(), 0.01);
        assertEquals(Arrays.asList("a-oak", "a-oakarea", "b-pine", "b-pinearea", "hall-aarea"), ids(features("MIGeoJsonSource")));
        // Clears the events from the filter's camera fit so only the animation's events are
        // compared.
        events.clear();
        control.getMapProvider().getCameraOperator().animateCamera(new MPCameraPosition.Builder()
                .setTarget(QuadaRix.getLocationById("a-oak").getPosition().getLatLng()).setZoom(20).build(), 800, null);
        until(() -> events.contains(MPCameraEvent.IDLE));
        assertEquals(Arrays.asList(MPCameraEvent.MOVE_STARTED_API_ANIMATION, MPCameraEvent.FINISHED, MPCameraEvent.IDLE), events);
        // Zoom 20 was asked for, but the camera is expected to settle at 19.
        assertEquals(19, mapView.getMapboxMap().getCameraState().getZoom(), 0.01);
    }

    @Test
    public void aRouteBetweenTheCampusesIsDrawnLegByLegWithAnOutdoorLegFromMapboxDirections() throws Exception {
        MPRoute route = await(done -> MPDirectionsService.query(QuadaRix.getLocationById("a-cafe").getPoint(),
                QuadaRix.getLocationById("b-pine").getPoint(), (result, error) -> done.complete(result)));
        assertEquals(4, route.getLegs().size());
        // Leg 1 is the outdoor walking leg, leg 3 goes by elevator.
        assertEquals("walking", route.getLegs().get(1).getSteps().get(0).getHighway());
        assertEquals("elevator", route.getLegs().get(3).getSteps().get(0).getHighway());
        // The request log must hold the walking directions query between the two outdoor points
        // with status 200, showing the outdoor leg came from that request.
        assertTrue(IndoorMapsService.requests.contains("api.mapbox.com/directions/v5/mapbox/walking/12.57000000,55.67900000;12.57000000,55.67100000 200"));
        List<Integer> legs = new ArrayList<>();
        MPDirectionsRenderer renderer = new MPDirectionsRenderer(control);
        renderer.setOnLegSelectedListener(legs::add);
        renderer.setRoute(route);
        // A leg is recognised by its point count, since the drawn line's coordinates equal the
        // leg's points.
        until(() -> routeDrawn(route.getLegs().get(0).getPoints().size()));
        idle(1000);
        for (int leg = 1; leg < 4; leg++) {
            renderer.nextLeg();
            // Copies the loop variable because the lambda needs an effectively final value.
            int next = leg;
            until(() -> legs.size() == next && routeDrawn(route.getLegs().get(next).getPoints().size()));
            // The renderer's background work for a step is let finish before the next step.
            idle(1000);
        }
        // nextLeg was called three times and each call reported its new leg index once, in order.
        assertEquals(Arrays.asList(1, 2, 3), legs);
        // The last leg ends on floor index 1.
        assertEquals(1, control.getCurrentFloorIndex());
    }

    @Test
    public void aPointOnAFloorWithoutARouteNetworkGetsNoRoute() throws Exception {
        // The start point is given floor 7; the query is expected to fail rather than return a
        // route.
        MIError error = await(done -> MPDirectionsService.query(new MPPoint(55.6792, 12.57, 7),
                QuadaRix.getLocationById("a-oak").getPoint(), (result, failure) -> done.complete(failure)));
        assertEquals(3006, error.code);
    }

    @Test
    public void thePositionIndicatorShowsTheAppsProvidersPosition() throws Exception {
        // A fixed position on floor 0 with bearing 90 and accuracy 4 metres.
        MPPositionResultInterface position = new MPPositionResultInterface() {
            @Override public MPPoint getPoint() { return new MPPoint(55.6795, 12.5701, 0); }
            @Override public boolean hasFloor() { return true; }
            @Override public int getFloorIndex() { return 0; }
            @Override public boolean hasBearing() { return true; }
            @Override public float getBearing() { return 90; }
            @Override public float getAccuracy() { return 4; }
        };
        // The provider's latest position goes to the SDK's listeners as they subscribe.
        QuadaRix.setPositionProvider(new MPPositionProvider() {
            // Listener registration does nothing, so only getLatestPosition can bring the position
            // to the map.
            @Override public void addOnPositionUpdateListener(OnPositionUpdateListener listener) { }
            @Override public void removeOnPositionUpdateListener(OnPositionUpdateListener listener) { }
            @Override public MPPositionResultInterface getLatestPosition() { return position; }
        });
        // The layer's properties are read once here and checked again in the wait below.
        Map<String, Object> indicator = LayerKt.getLayer(mapView.getMapboxMap().getStyle(), "PositioningPoiLayer").getProperties();
        until(() -> shows("CIRCLE_CENTER_SOURCE_ID") && !features("CIRCLE_CENTER_SOURCE_ID").isEmpty() && indicator.containsKey("icon-rotate"));
        Point shown = (Point) features("CIRCLE_CENTER_SOURCE_ID").get(0).geometry();
        assertEquals(55.6795, shown.latitude(), 1e-9);
        assertEquals(12.5701, shown.longitude(), 1e-9);
        // The bearing shows as the icon's rotation, stored as the Double 90.0, not the int 90.
        assertEquals(90.0, indicator.get("icon-rotate"));
    }

    @Test
    public void liveDataOfAnotherDomainReachesTheLocationsInViewWithoutACameraMove() throws Exception {
        MqttBroker.start();
        // Synchronized so additions from the live data callback and reads by until do not race.
        List<String> updated = Collections.synchronizedList(new ArrayList<>());
        // Updates of this first domain are ignored; enabling it only triggers the live data model
        // fetch.
        control.enableLiveData("availability", location -> { });
        // The live data model, which the control's first call fetches, has come before the next domain is enabled.
        await(done -> LiveDataManager.getInstance().getActiveLiveData(done::complete));
        idle(500);
        control.enableLiveData("occupancy", location -> updated.add(location.getLocationId()));
        // The cafe must be updated while the camera stays where setup left it.
        until(() -> updated.contains("a-cafe"));
    }

    /** Whether the source is on the map and holds features of these ids. */
    private boolean shows(String sourceId, String... ids) {
        // Style and source are checked first so features is only called on a source that exists;
        // with no ids given, the source's presence alone decides.
        return mapView.getMapboxMap().getStyle() != null && SourceKt.getSource(mapView.getMapboxMap().getStyle(), sourceId) != null
                && ids(features(sourceId)).containsAll(Arrays.asList(ids));
    }

    /** The texts of the info windows the map view shows. */
    private List<String> infoWindows() {
        List<String> windows = new ArrayList<>();
        for (int i = 0; i < mapView.getChildCount(); i++) {
            // Only children with view annotation options are info windows; other children of the
            // map view are skipped.
            if (mapView.getViewAnnotationManager().getViewAnnotationOptions(mapView.getChildAt(i)) != null) {
                // The cast holds because the info window adapter in setup always builds a
                // TextView.
                windows.add(((TextView) mapView.getChildAt(i)).getText().toString());
            }
        }
        return windows;
    }

    /** Whether the route line of the leg shown has that many points. */
    private boolean routeDrawn(int points) {
        // Only the first feature of the route source is compared, and its geometry must be a
        // LineString or the cast throws.
        return shows("ROUTE_STATIC_POLYLINE_GEOJSON_SOURCE") && !features("ROUTE_STATIC_POLYLINE_GEOJSON_SOURCE").isEmpty()
                && ((LineString) features("ROUTE_STATIC_POLYLINE_GEOJSON_SOURCE").get(0).geometry()).coordinates().size() == points;
    }

    /**
     * Returns the first feature with that id, or null when none matches.
     */
    private static Feature feature(List<Feature> features, String id) {
        return features.stream().filter(feature -> id.equals(feature.id())).findFirst().orElse(null);
    }

    private List<Feature> features(String sourceId) {
        // A missing source makes getFeatures throw on null, and a non-GeoJSON source makes the
        // cast throw, which is why shows checks the source first.
        return ((GeoJsonSource) SourceKt.getSource(mapView.getMapboxMap().getStyle(), sourceId)).getFeatures();
    }

    /**
     * Returns the ids sorted, keeping duplicates, so assertions do not depend on the order
     * features were added.
     */
    private static List<String> ids(List<Feature> features) {
        List<String> ids = new ArrayList<>();
        for (Feature feature : features) {
            ids.add(feature.id());
        }
        Collections.sort(ids);
        return ids;
    }

    /** A finger down and up at the pixel. */
    private void tap(ScreenCoordinate pixel) {
        long now = SystemClock.uptimeMillis();
        // Both events share the down time; the up event comes 50 ms later at the same pixel, short
        // enough to count as a tap.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, (float) pixel.getX(), (float) pixel.getY(), 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, (float) pixel.getX(), (float) pixel.getY(), 0));
    }

    /** Runs the main looper, its clock going on, for that long. */
    private static void idle(long millis) throws InterruptedException {
        // Measured on the looper's uptime clock; a millis of 0 ends at the first check.
        long start = SystemClock.uptimeMillis();
        until(() -> SystemClock.uptimeMillis() - start >= millis);
    }
}

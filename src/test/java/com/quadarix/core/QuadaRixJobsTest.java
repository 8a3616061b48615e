/*
 * Exercises the SDK's public entry points under Robolectric, with StandInServers answering for the
 * solution "demo" and an MQTT broker carrying live data. Each test starts from load, which starts
 * the servers and blocks until QuadaRix.load reports no error. Each test ends with destroy, which
 * tears the SDK down and clears the user roles so that nothing carries into the next test. await
 * turns each callback-style call into a blocking one: it hands the call a CompletableFuture and
 * drives the main looper through until that future is done. The live-data tests share
 * subscribeOak, publishOakPeople and oakPeople to publish an occupancy count and read it back from
 * location "a-oak".
 */
package com.quadarix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import com.quadarix.core.errors.MIError;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.livedata.LiveDataManager;
import com.quadarix.livedata.LiveDataManagerState;
import com.quadarix.livedata.LiveTopicCriteria;
import com.quadarix.livedata.LiveUpdate;
import com.quadarix.livedata.MPLiveTopic;
import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import servers.IndoorMapsService;
import servers.MqttBroker;
import servers.StandInServers;

/** The SDK's jobs as an app calls them, against the stand-in service's solution "demo". */
@RunWith(RobolectricTestRunner.class)
public class QuadaRixJobsTest {
    private Application app;

    @Before
    public void load() throws Exception {
        // The servers are started before the SDK loads, because the load syncs from them; the load
        // callback gets null on success, so assertNull checks that the load worked.
        StandInServers.start();
        app = RuntimeEnvironment.getApplication();
        assertNull(await(done -> QuadaRix.load(app, "demo", done::complete)));
    }

    @After
    public void destroy() {
        QuadaRix.destroy();
        // UserRolesManager is a singleton that outlives QuadaRix.destroy, so roles applied by one
        // test would otherwise still filter the locations of the next.
        UserRolesManager.getInstance().setUserRoles(null);
    }

    @Test
    public void loadSyncsAndCachesTheDataAndASecondLoadTakesItFromTheCache() throws Exception {
        assertTrue(QuadaRix.isReady());
        // The request log holds one "host/path status" entry per request; a 200 on the solution's
        // api shows that the first load fetched from the service.
        assertTrue(IndoorMapsService.requests.contains("api.service.example/demo/api 200"));
        // At least six entries under filesDir/quadarix/demo show that the synced data was written
        // to disk, which the second load below relies on.
        assertTrue(new File(app.getFilesDir(), "quadarix/demo").list().length >= 6);
        QuadaRix.destroy();
        // An unknown key completes the load with an MIError instead of null; the check reads both
        // the SDK's code and the HTTP status it carries.
        MIError wrongKey = await(done -> QuadaRix.load(app, "wrong-key", done::complete));
        assertEquals(100, wrongKey.code);
        assertEquals(403, wrongKey.statusCode);
        QuadaRix.destroy();
        // The log is cleared so that only the second load's requests are searched below.
        IndoorMapsService.requests.clear();
        assertNull(await(done -> QuadaRix.load(app, "demo", done::complete)));
        assertTrue(QuadaRix.isReady());
        // A 304 (Not Modified) for buildings shows that the service was asked conditionally and
        // the copy cached by the first load was kept.
        assertTrue(IndoorMapsService.requests.contains("api.service.example/demo/api/buildings?lr=en 304"));
    }

    @Test
    public void venuesBuildingsCategoriesSolutionAndAppConfigAreAsTheServiceGivesThem() throws Exception {
        assertEquals(Arrays.asList("en", "fr"), QuadaRix.getSolution().getAvailableLanguages());
        // Index 1 relies on the venues keeping the order in which the service lists them.
        assertEquals("South Campus", QuadaRix.getVenues().getVenues().get(1).getName());
        assertEquals("First floor", QuadaRix.getBuildings().getBuildingByAdminId("Hall B").getFloorByIndex(1).getDisplayName());
        assertEquals("Meeting rooms", QuadaRix.getCategories().getCategories().get(1).getValue());
        // The app config can arrive after load's callback, so the test polls for it instead of
        // reading it at once.
        until(() -> QuadaRix.getAppConfig() != null);
        assertEquals("Demo Campus", QuadaRix.getAppConfig().getAppSettings().get("title"));
        assertEquals("https://app.service.example/icons/cafe.png", QuadaRix.getDisplayRule(QuadaRix.getLocationById("a-cafe")).getIconUrl());
    }

    @Test
    public void locationsAreFoundByIdExternalIdRectangleAndQuery() throws Exception {
        // Twelve is the count with no user roles applied; the roles test below expects 14 once its
        // role shows the restricted locations.
        assertEquals(12, QuadaRix.getLocations().size());
        assertEquals("Meeting room Oak", QuadaRix.getLocationById("a-oak").getName());
        // The names are sorted because only which locations match the external ids is checked, not
        // the order they come back in.
        assertEquals(Arrays.asList("Kiosk", "Meeting room Oak"), names(QuadaRix.getLocationsByExternalIds(Arrays.asList("B-102", "A-101")), true));
        // The rectangle is given by its south-west and north-east corners; the floor index 1
        // passed with it limits the overlap to that floor.
        MPMapExtend hallA = new MPMapExtend(new MPLatLng(55.6790, 12.5690), new MPLatLng(55.6810, 12.5710));
        assertEquals(Arrays.asList("Meeting room Oak", "Office 1.10"), names(QuadaRix.getLocationsOverlappingRect(hallA, 1), true));
        MPQuery nearReception = new MPQuery.Builder().setNear(QuadaRix.getLocationById("a-reception").getPoint()).build();
        MPFilter food = new MPFilter.Builder().setCategories(Collections.singletonList("food")).setFloorIndex(0).build();
        // The query orders by distance from the reception's point and the filter keeps food on
        // floor 0, so names is called unsorted: the nearest match must come first.
        List<MPLocation> found = await(done -> QuadaRix.getLocationsAsync(nearReception, food, (locations, error) -> done.complete(locations)));
        assertEquals(Arrays.asList("Cafe", "Canteen"), names(found, false));
        MPQuery hall = new MPQuery.Builder().setQuery("HALL").build();
        MPFilter secondPage = new MPFilter.Builder().setSkip(2).setTake(2).build();
        // With skip 2 and take 2 the callback gets the third and fourth matches of "HALL", so the
        // expected pair checks both the match order and the paging.
        List<MPLocation> page = await(done -> QuadaRix.getLocationsAsync(hall, secondPage, (locations, error) -> done.complete(locations)));
        assertEquals(Arrays.asList("Cafe", "Reception"), names(page, false));
    }

    @Test
    public void setLanguageSyncsTheDataInTheLanguageTheSolutionHas() throws Exception {
        // "de" is not among the languages the solution lists ("en" and "fr"), so setLanguage
        // returns false and starts no sync.
        assertFalse(QuadaRix.setLanguage("de"));
        // awaitSync registers the sync-done listener before setLanguage runs, so the sync's end
        // cannot be missed; null means the sync in French succeeded.
        assertNull(awaitSync(() -> assertTrue(QuadaRix.setLanguage("fr"))));
        assertEquals("fr", QuadaRix.getLanguage());
        // The locations are replaced once the sync ends, so the test polls until "a-cafe" is found
        // again before reading its French name.
        until(() -> QuadaRix.getLocationById("a-cafe") != null);
        assertEquals("Café", QuadaRix.getLocationById("a-cafe").getName());
        assertEquals("Campus nord", QuadaRix.getVenues().getVenues().get(0).getName());
    }

    @Test
    public void appliedUserRolesShowTheLocationsThatTheyRestrict() throws Exception {
        // "a-elm" is not found while no role that restricts it is applied.
        assertNull(QuadaRix.getLocationById("a-elm"));
        // The user roles are fetched after load, so the test waits for them before taking the
        // first role.
        until(() -> QuadaRix.getUserRoles() != null);
        MPUserRole staff = QuadaRix.getUserRoles().getUserRoles().get(0);
        assertNull(awaitSync(() -> QuadaRix.applyUserRoles(Collections.singletonList(staff))));
        until(() -> QuadaRix.getLocationById("a-elm") != null);
        assertEquals("Meeting room Elm", QuadaRix.getLocationById("a-elm").getName());
        // Fourteen is the default twelve plus the locations that the staff role shows, "a-elm"
        // among them.
        assertEquals(14, QuadaRix.getLocations().size());
    }

    @Test
    public void locationSourcesAreAddedRemovedAndSetWithTheirStatus() throws Exception {
        // A synchronized list keeps the listener's additions and until's reads consistent on
        // whatever thread the listener runs.
        List<String> statuses = Collections.synchronizedList(new ArrayList<>());
        QuadaRix.addLocationSourceOnStatusChangedListener((status, sourceId) -> statuses.add(sourceId + " " + status));
        // The SDK's own source is kept so that setLocationSources can be given it back along with
        // the custom source.
        MPLocationSource quadaRix = QuadaRix.getQuadaRixLocationSource();
        MPLocationSource own = new MPLocationSource() {
            private final List<MPLocation> kiosk = Collections.singletonList(new MPLocation.Builder("own-kiosk").setName("Pop-up kiosk").setPosition(55.6795, 12.5702).build());

            @Override
            public void addLocationsObserver(MPLocationsObserver observer) {
                // The source pushes its kiosk and then AVAILABLE as soon as it is observed, which
                // is why the count is 13 right after addLocationSources completes.
                observer.onLocationsUpdated(kiosk, this);
                observer.onStatusChanged(MPLocationSourceStatus.AVAILABLE, this);
            }

            @Override
            public void removeLocationsObserver(MPLocationsObserver observer) {
            }

            @Override
            public List<MPLocation> getLocations() {
                return kiosk;
            }

            @Override
            public MPLocationSourceStatus getStatus() {
                return MPLocationSourceStatus.AVAILABLE;
            }

            @Override
            public int getSourceId() {
                return 7;
            }

            @Override
            public void clearCache() {
            }

            @Override
            public void terminate() {
            }
        };
        assertNull(await(done -> QuadaRix.addLocationSources(Collections.singletonList(own), done::complete)));
        assertEquals(13, QuadaRix.getLocations().size());
        until(() -> statuses.contains("7 AVAILABLE"));
        assertNull(await(done -> QuadaRix.removeLocationSources(Collections.singletonList(own), done::complete)));
        assertEquals(12, QuadaRix.getLocations().size());
        // setLocationSources is given the SDK's source as well as the custom one; the expected 13
        // is the SDK's 12 plus the kiosk.
        assertNull(await(done -> QuadaRix.setLocationSources(Arrays.asList(quadaRix, own), done::complete)));
        assertEquals(13, QuadaRix.getLocations().size());
    }

    @Test
    public void aVenuesDataSetIsDownloadedAndIconsComeFromTheService() throws Exception {
        // The solution's own data set is already cached after load, so getDataSetByID finds "demo"
        // before anything is added.
        MPDataSetCacheManager cache = MPDataSetCacheManager.getInstance();
        assertNotNull(cache.getDataSetByID("demo"));
        MPDataSetCache north = await(done -> {
            // The sync listener is registered before the data set is added, so the sync that the
            // add starts completes the future.
            cache.addMPDataSetCacheSyncListener((dataSet, syncType) -> done.complete(dataSet));
            cache.addDataSetWithCachingScope("demo", Collections.singletonList("north"), MPDataSetCacheScope.BASIC);
        });
        assertEquals(Collections.singletonList("north"), north.getVenueIds());
        // The locations were requested for venue "north" alone, which the BASIC scope limited to
        // that venue.
        assertTrue(IndoorMapsService.requests.contains("api.service.example/demo/api/locations?lr=en&venue=north 200"));
        // The icon is fetched from the URL that the display rule gives; its width and the colour
        // at its centre pixel show that the service's image was decoded.
        Bitmap icon = await(done -> QuadaRix.getDisplayRule(QuadaRix.getLocationById("a-cafe")).getIconAsync((bitmap, error) -> done.complete(bitmap)));
        assertEquals(24, icon.getWidth());
        assertEquals(0xFFE67814, icon.getPixel(12, 12));
    }

    @Test
    public void theDistanceMatrixMeasuresBetweenLocationsOfAVenueGraph() throws Exception {
        List<MPPoint> origins = Arrays.asList(QuadaRix.getLocationById("a-cafe").getPoint(), QuadaRix.getLocationById("a-reception").getPoint());
        List<MPPoint> destinations = Collections.singletonList(QuadaRix.getLocationById("a-oak").getPoint());
        // Two origins and one destination give two rows of one element each; the callback
        // completes with null on an error, so a failed request fails the next line.
        MPDistanceMatrixResponse matrix = await(done -> new DistanceMatrixRequest("north").getMatrix(origins, destinations,
                Collections.emptyList(), Collections.emptyList(), true, (response, error) -> done.complete(error == null ? response : null)));
        assertEquals(2, matrix.getRows().size());
        // The distances are compared with a tolerance of 1 around 111 and 125.
        assertEquals(111, matrix.getRows().get(0).getElements().get(0).getDistance().getValue(), 1);
        assertEquals(125, matrix.getRows().get(1).getElements().get(0).getDistance().getValue(), 1);
        // A graph id that the service does not know completes with an MIError whose code is
        // checked.
        MIError unknownGraph = await(done -> new DistanceMatrixRequest("nowhere").getMatrix(origins, destinations,
                Collections.emptyList(), Collections.emptyList(), true, (response, error) -> done.complete(error)));
        assertEquals(3002, unknownGraph.code);
    }

    @Test
    public void aSubscribedLocationTakesTheLiveValueThatIsPublished() throws Exception {
        LiveDataManager live = LiveDataManager.getInstance();
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        // Each entry is "topic count", so the entry awaited below names the full topic and the
        // published number.
        live.setOnReceivedLiveUpdateListener((topic, update) -> heard.add(topic + " " + update.getOccupancyProperties().getNoOfPeople()));
        subscribeOak(live);
        // oakPeople gives -1 until "a-oak" has a live update, so waiting for 0 waits for the first
        // occupancy value delivered after subscribing, before anything is published here.
        until(() -> oakPeople() == 0);
        publishOakPeople(3);
        until(() -> oakPeople() == 3);
        // The topic in the entry is built from the published message's dataSetId, buildingId,
        // floorId, id and domainType, joined by slashes.
        until(() -> heard.contains("demo-campus/hall-a/hall-a-1/a-oak/occupancy 3"));
    }

    @Test
    public void anUnsubscribedTopicIsDroppedAndARejectedOneReachesTheErrorListener() throws Exception {
        LiveDataManager live = LiveDataManager.getInstance();
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        live.setOnTopicUnsubscribedListener(topic -> heard.add("unsubscribed " + topic));
        live.setOnTopicSubscribeErrorListener((error, topic) -> heard.add("error " + error.code + " " + topic));
        MPLiveTopic oak = subscribeOak(live);
        // After the unsubscribe the topic is gone from getSubscribedTopics, and the listener hears
        // it under the topic's own string form.
        live.unsubscribeTopic(oak);
        until(() -> heard.contains("unsubscribed " + oak));
        assertTrue(live.getSubscribedTopics().isEmpty());
        // A location id of "#" turns into the topic in the expected line, with "+" for building
        // and floor; the broker's refusal reaches the subscribe-error listener with its code.
        live.subscribeTopic(LiveTopicCriteria.getBuilder("demo-campus").setLocationId("#").setDomainType("occupancy").build());
        until(() -> heard.contains("error 6002 demo-campus/+/+/#/occupancy"));
    }

    /** A topic that the client rejected before is not subscribed again on the reconnect. */
    @Test
    public void theLiveDataStateFollowsTheConnectionThroughALossAndTheReconnect() throws Exception {
        // The state listener records every transition; the list checked below holds the two from
        // subscribeOak, the loss, and the two of the reconnect.
        LiveDataManager live = LiveDataManager.getInstance();
        List<LiveDataManagerState> states = Collections.synchronizedList(new ArrayList<>());
        List<Integer> errors = Collections.synchronizedList(new ArrayList<>());
        live.setOnLiveDataManagerStateChangedListener(states::add);
        live.setOnErrorListener(error -> errors.add(error.code));
        subscribeOak(live);
        assertEquals(LiveDataManagerState.CONNECTED, live.getLiveDataManagerState());
        live.subscribeTopic(LiveTopicCriteria.getBuilder("demo-campus").setLocationId("#").build());
        MqttBroker.stop();
        until(() -> states.contains(LiveDataManagerState.DISCONNECTED));
        // By the time DISCONNECTED has been heard the manager is already trying again, so the
        // getter reports CONNECTING while the list ends in DISCONNECTED.
        assertEquals(LiveDataManagerState.CONNECTING, live.getLiveDataManagerState());
        MqttBroker.start();
        // Five transitions means the reconnect has reached CONNECTED again after the broker
        // restarted.
        until(() -> states.size() == 5);
        assertEquals(Arrays.asList(LiveDataManagerState.CONNECTING, LiveDataManagerState.CONNECTED, LiveDataManagerState.DISCONNECTED,
                LiveDataManagerState.CONNECTING, LiveDataManagerState.CONNECTED), states);
        publishOakPeople(5);
        // The Oak subscription was made before the loss, so receiving 5 shows it was subscribed
        // again on the reconnect.
        until(() -> oakPeople() == 5);
        assertEquals(Collections.singletonList(6000), errors);
    }

    /** Subscribes the occupancy of the meeting room Oak, on a broker, and waits until it is. */
    private static MPLiveTopic subscribeOak(LiveDataManager live) throws Exception {
        // Starting the broker here is what the reconnect test undoes with MqttBroker.stop and then
        // repeats with MqttBroker.start.
        MqttBroker.start();
        MPLiveTopic oak = LiveTopicCriteria.getBuilder("demo-campus").setLocationId("a-oak").setDomainType("occupancy").build();
        List<MPLiveTopic> subscribed = Collections.synchronizedList(new ArrayList<>());
        // The listener is set rather than added, so each call waits only for its own topic and
        // replaces the previous test's listener.
        live.setOnTopicSubscribedListener(subscribed::add);
        live.subscribeTopic(oak);
        until(() -> subscribed.contains(oak));
        return oak;
    }

    private static int oakPeople() {
        LiveUpdate occupancy = QuadaRix.getLocationById("a-oak").getLiveUpdate("occupancy");
        // -1 stands for no occupancy update yet, which cannot be confused with a published count
        // of 0.
        return occupancy == null ? -1 : occupancy.getOccupancyProperties().getNoOfPeople();
    }

    private static void publishOakPeople(int people) throws Exception {
        // The message's ids match Oak's topic parts, and its nrOfPeople property is what
        // getNoOfPeople reads back; the timestamp is the current time.
        MqttBroker.publish("{\"id\": \"a-oak\", \"dataSetId\": \"demo-campus\", \"buildingId\": \"hall-a\", \"floorId\": \"hall-a-1\", "
                + "\"domainType\": \"occupancy\", \"timestamp\": \"" + Instant.now() + "\", \"properties\": {\"nrOfPeople\": " + people + "}}");
    }

    /**
     * Sorting is optional so that callers can check either just the set of names or the order the
     * SDK returned.
     */
    private static List<String> names(List<MPLocation> locations, boolean sorted) {
        List<String> names = new ArrayList<>();
        for (MPLocation location : locations) {
            names.add(location.getName());
        }
        if (sorted) {
            Collections.sort(names);
        }
        return names;
    }

    /** Runs the main looper, its clock going on, as the app's main thread does, until the condition holds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // Each round advances the paused main looper by 10 ms of its clock, so delayed tasks
        // become due, and sleeps 10 ms so other threads can progress; 2000 rounds allow about 20 s
        // of waiting.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // The condition is tested once more after the loop, so running out of rounds fails with
        // "timed out" rather than returning quietly.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Completes when the call completes the future it is given; the result is whatever the
     * callback passed, and null when it reported no error.
     */
    static <T> T await(Consumer<CompletableFuture<T>> call) throws InterruptedException {
        CompletableFuture<T> done = new CompletableFuture<>();
        call.accept(done);
        until(done::isDone);
        // until has already waited for the future to be done, so getNow returns its value; the
        // null fallback applies only if it is not done.
        return done.getNow(null);
    }

    /** The error of the data sync that the action starts. */
    private static MIError awaitSync(Runnable action) throws InterruptedException {
        // The listener is added before the action runs, so even a sync that ends at once completes
        // the future.
        return await(done -> {
            QuadaRix.addOnSyncDoneListener(done::complete);
            action.run();
        });
    }
}

// The indoor-maps SDK's example: what an app using QuadaRix does, run under Robolectric against the
// stand-in service, one printed line per result.
package example;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import com.quadarix.core.DistanceMatrixRequest;
import com.quadarix.core.MPBuilding;
import com.quadarix.core.MPCategory;
import com.quadarix.core.MPDataSetCache;
import com.quadarix.core.MPDataSetCacheManager;
import com.quadarix.core.MPDataSetCacheScope;
import com.quadarix.core.MPDistanceMatrixResponse;
import com.quadarix.core.MPFilter;
import com.quadarix.core.MPFloor;
import com.quadarix.core.MPLocation;
import com.quadarix.core.MPLocationSource;
import com.quadarix.core.MPLocationSourceOnStatusChangedListener;
import com.quadarix.core.MPLocationSourceStatus;
import com.quadarix.core.MPLocationsObserver;
import com.quadarix.core.MPMapExtend;
import com.quadarix.core.MPPoint;
import com.quadarix.core.MPQuery;
import com.quadarix.core.MPSolution;
import com.quadarix.core.MPUserRole;
import com.quadarix.core.MPVenue;
import com.quadarix.core.QuadaRix;
import com.quadarix.core.errors.MIError;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.livedata.ActiveLiveDataModel;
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
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import servers.IndoorMapsService;
import servers.MqttBroker;
import servers.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class QuadaRixExample {
  /**
   * The key both load and the disk cache path in load use, so the files counted there belong to
   * this key.
   */
  private static final String API_KEY = "demo";

  /**
   * Runs this example and the map example as JUnit classes, so each gets its Robolectric runner,
   * prints the stack trace of every failure to standard error, and exits with 0 only when every
   * test passed, otherwise 1.
   */
  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(QuadaRixExample.class, QuadaRixMapExample.class);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    StandInServers.start();
    Application app = RuntimeEnvironment.getApplication();
    // The steps share the SDK's one loaded state and run in this order: load must come first,
    // language and userRoles trigger syncs that later steps read after, and reload destroys and
    // loads again, so it must run last before the final destroy.
    load(app);
    data();
    locations();
    language();
    userRoles();
    locationSources();
    offline();
    distanceMatrix();
    liveData();
    reload(app);
    QuadaRix.destroy();
  }

  private static void load(Application app) throws Exception {
    // The load callback hands over an MIError, printed as given; await returns null for it if no
    // answer arrived within the wait.
    MIError error = await(done -> QuadaRix.load(app, API_KEY, done::complete));
    print("load " + API_KEY, "error " + error + ", ready " + QuadaRix.isReady());
    // Prints the requests made during load and resets the count, so later prints show only what
    // came after this point.
    print("service answered", answered());
    // Counts the entries under files/quadarix/<key>; list() returns null when that directory is
    // missing, which throws here instead of printing 0.
    print("cached on disk", new File(app.getFilesDir(), "quadarix/" + API_KEY).list().length + " files");
  }

  /** A wrong key, then the key again after a restart of the SDK: its data comes from the cache. */
  private static void reload(Application app) throws Exception {
    // Each load here comes after a destroy, so the SDK begins again without the previous session's
    // data in memory.
    QuadaRix.destroy();
    print("load wrong-key", "error " + await(done -> QuadaRix.load(app, "wrong-key", done::complete)));
    QuadaRix.destroy();
    // The result is thrown away: this only empties the request record, so the next print lists
    // only what the second load of the good key asked for.
    answered();
    MIError error = await(done -> QuadaRix.load(app, API_KEY, done::complete));
    print("load " + API_KEY + " again", "error " + error + ", ready " + QuadaRix.isReady());
    print("service answered", answered());
  }

  private static void data() throws Exception {
    MPSolution solution = QuadaRix.getSolution();
    print("solution", solution.getAvailableLanguages() + ", default " + solution.getDefaultLanguage()
        + ", types " + solution.getTypes().size() + ", 2D walls " + solution.is2DWallsEnabled()
        + ", collisions " + solution.getConfig().getCollisionHandling());
    for (MPVenue venue : QuadaRix.getVenues().getVenues()) {
      print("venue " + venue.getId(), venue.getName() + " (" + venue.getAdministrativeId() + "), default floor "
          + venue.getDefaultFloor() + ", styles " + venue.getMapStyles().size());
    }
    for (MPBuilding building : QuadaRix.getBuildings().getBuildings()) {
      List<String> floors = new ArrayList<>();
      for (MPFloor floor : building.getFloors()) {
        floors.add(floor.getFloorIndex() + " " + floor.getDisplayName());
      }
      print("building " + building.getId(), building.getName() + ", floors " + floors);
    }
    List<String> categories = new ArrayList<>();
    for (MPCategory category : QuadaRix.getCategories().getCategories()) {
      categories.add(category.getKey() + "=" + category.getValue());
    }
    print("categories", categories);
    // The app config may not be there when load reports done, so this waits up to the 30 s cap; if
    // it never comes, the next line throws.
    until(() -> QuadaRix.getAppConfig() != null);
    // Copied into a TreeMap so the settings print sorted by key whatever order the returned map
    // has.
    print("app config", new TreeMap<>(QuadaRix.getAppConfig().getAppSettings()));
    MPLocation cafe = QuadaRix.getLocationById("a-cafe");
    print("display rule of " + cafe.getName(), QuadaRix.getDisplayRule(cafe).getIconUrl());
  }

  private static void locations() throws Exception {
    // Sorted by name, so the line is the same whatever order getLocations returns.
    print("locations", names(QuadaRix.getLocations()));
    MPLocation oak = QuadaRix.getLocationById("a-oak");
    print("location a-oak", oak.getName() + ", " + oak.getType() + ", floor " + oak.getFloorIndex() + " "
        + oak.getFloorName() + ", " + oak.getBuildingName() + ", " + oak.getVenue());
    print("by external ids A-101, B-102", names(QuadaRix.getLocationsByExternalIds(Arrays.asList("A-101", "B-102"))));
    // The rectangle's corners are two MPLatLng values, about 0.002 degrees apart in each
    // direction, around Hall A.
    MPMapExtend hallA = new MPMapExtend(new MPLatLng(55.6790, 12.5690), new MPLatLng(55.6810, 12.5710));
    print("overlapping Hall A, floor 1", names(QuadaRix.getLocationsOverlappingRect(hallA, 1)));
    MPQuery nearReception = new MPQuery.Builder().setNear(QuadaRix.getLocationById("a-reception").getPoint()).build();
    MPFilter food = new MPFilter.Builder().setCategories(Collections.singletonList("food")).setFloorIndex(0).build();
    List<MPLocation> found = await(done -> QuadaRix.getLocationsAsync(nearReception, food, (locations, error) -> done.complete(locations)));
    // Passed false so the list keeps the returned order, which here is nearest to the reception
    // first.
    print("food on floor 0, nearest the reception first", names(found, false));
    MPQuery hall = new MPQuery.Builder().setQuery("hall").build();
    // Skip and take page through one query's results: take 2 gives items 0 and 1, skip 2 with take
    // 2 gives items 2 and 3 of the same order.
    MPFilter firstTwo = new MPFilter.Builder().setTake(2).build();
    print("query \"hall\", first two", names(await(done -> QuadaRix.getLocationsAsync(hall, firstTwo,
        (locations, error) -> done.complete(locations))), false));
    MPFilter nextTwo = new MPFilter.Builder().setSkip(2).setTake(2).build();
    print("query \"hall\", next two", names(await(done -> QuadaRix.getLocationsAsync(hall, nextTwo,
        (locations, error) -> done.complete(locations))), false));
    // Reads what was written to the Android log under the tag Logger, captured by Robolectric's
    // ShadowLog, and prints only entries that start with Search.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Logger")) {
      if (item.msg.startsWith("Search")) print("search logged", item.msg);
    }
  }

  private static void language() throws Exception {
    print("languages", QuadaRix.getAvailableLanguages());
    // The listener goes on before setLanguage is called, so a sync that finishes straight away
    // still completes the future.
    MIError error = await(done -> {
      QuadaRix.addOnSyncDoneListener(done::complete);
      print("setLanguage fr", QuadaRix.setLanguage("fr"));
    });
    // Waits until a-cafe can be found again after the sync before reading the names in the new
    // language.
    until(() -> QuadaRix.getLocationById("a-cafe") != null);
    print("synced in " + QuadaRix.getLanguage(), "error " + error + ", venue north " + QuadaRix.getVenues().getVenues().get(0).getName()
        + ", a-cafe " + QuadaRix.getLocationById("a-cafe").getName()
        + ", categories " + QuadaRix.getCategories().getCategories().get(0).getValue());
  }

  private static void userRoles() throws Exception {
    // User roles may come in after load; this waits for them up to the 30 s cap.
    until(() -> QuadaRix.getUserRoles() != null);
    List<String> keys = new ArrayList<>();
    MPUserRole staff = null;
    for (MPUserRole role : QuadaRix.getUserRoles().getUserRoles()) {
      keys.add(role.getKey());
      // Keeps the last role whose key is staff; if none has that key, staff stays null and a list
      // holding null is applied below.
      staff = role.getKey().equals("staff") ? role : staff;
    }
    print("user roles", keys);
    // The count and meeting rooms before any role is applied, to compare with the print after
    // applyUserRoles.
    print("without roles", QuadaRix.getLocations().size() + " locations, meeting rooms " + meetingRooms());
    // Copied into a variable that is never reassigned, because the lambda below cannot capture
    // staff, which the loop reassigns.
    MPUserRole role = staff;
    MIError error = await(done -> {
      QuadaRix.addOnSyncDoneListener(done::complete);
      QuadaRix.applyUserRoles(Collections.singletonList(role));
    });
    // Waits for a-elm, a location the print after applying the staff role is expected to include.
    until(() -> QuadaRix.getLocationById("a-elm") != null);
    print("applyUserRoles [staff]", "error " + error + ", " + QuadaRix.getLocations().size() + " locations, meeting rooms " + meetingRooms());
  }

  private static List<String> meetingRooms() throws InterruptedException {
    MPFilter meeting = new MPFilter.Builder().setCategories(Collections.singletonList("meeting")).build();
    // A null query with a category filter asks for every meeting room; names sorts them so the two
    // prints compare line by line.
    return names(await(done -> QuadaRix.getLocationsAsync(null, meeting, (locations, error) -> done.complete(locations))));
  }

  private static void locationSources() throws Exception {
    // Kept in a variable so the same listener object can be removed at the end of this step.
    MPLocationSourceOnStatusChangedListener statusListener = (status, sourceId) -> print("source " + sourceId, status);
    QuadaRix.addLocationSourceOnStatusChangedListener(statusListener);
    MPLocationSource own = new OwnSource(new MPLocation.Builder("own-kiosk").setName("Pop-up kiosk").setType("cafe")
        .setPosition(55.6795, 12.5702).setFloorIndex(0).setVenue("North Campus").build());
    // The SDK's own source is fetched before the sources change, so setLocationSources can give it
    // back together with the own source.
    MPLocationSource quadaRix = QuadaRix.getQuadaRixLocationSource();
    print("addLocationSources [own]", "error " + await(done -> QuadaRix.addLocationSources(Collections.singletonList(own), done::complete)));
    // Adding reports done before the kiosk may be findable, so this waits for own-kiosk before
    // counting.
    until(() -> QuadaRix.getLocationById("own-kiosk") != null);
    print("with the own source", QuadaRix.getLocations().size() + " locations, own-kiosk " + QuadaRix.getLocationById("own-kiosk").getName());
    print("removeLocationSources [own]", "error " + await(done -> QuadaRix.removeLocationSources(Collections.singletonList(own), done::complete)));
    print("without it", QuadaRix.getLocations().size() + " locations");
    // Replaces the whole set of sources instead of adding, so both the SDK's source and the own
    // one must be passed.
    print("setLocationSources [QuadaRix, own]", "error "
        + await(done -> QuadaRix.setLocationSources(Arrays.asList(quadaRix, own), done::complete)));
    print("with both", QuadaRix.getLocations().size() + " locations");
    // Removed so that later steps print no source status lines.
    QuadaRix.removeLocationSourceOnStatusChangedListener(statusListener);
  }

  private static void offline() throws Exception {
    MPDataSetCacheManager cache = MPDataSetCacheManager.getInstance();
    // Checks whether the cache manager holds a data set for the key before anything is asked to
    // download.
    print("data set " + API_KEY, (cache.getDataSetByID(API_KEY) != null ? "cached" : "not cached") + ", id " + QuadaRix.getDataSet().getId());
    // Empties the request record so the line after the download shows only what the download asked
    // for.
    answered();
    MPDataSetCache north = await(done -> {
      // The sync listener is added before the download starts so its first report is not missed;
      // the future keeps only the first data set reported.
      cache.addMPDataSetCacheSyncListener((dataSet, syncType) -> done.complete(dataSet));
      cache.addDataSetWithCachingScope(API_KEY, Collections.singletonList("north"), MPDataSetCacheScope.BASIC);
    });
    print("data set " + north.getDataSetId() + " of venue north downloaded", answered());
    MPLocation cafe = QuadaRix.getLocationById("a-cafe");
    Bitmap icon = await(done -> QuadaRix.getDisplayRule(cafe).getIconAsync((bitmap, error) -> done.complete(bitmap)));
    print("icon of " + cafe.getName(), icon.getWidth() + "x" + icon.getHeight() + ", centre "
        + String.format("#%08X", icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2)));
  }

  private static void distanceMatrix() throws Exception {
    List<MPPoint> origins = points("a-cafe", "a-reception");
    List<MPPoint> destinations = points("a-oak", "a-toilet-0");
    // Two origins and two destinations give two rows, one per origin, each holding one element per
    // destination.
    MPDistanceMatrixResponse matrix = await(done -> new DistanceMatrixRequest("north").getMatrix(origins, destinations,
        Collections.emptyList(), Collections.emptyList(), true, (response, error) -> done.complete(response)));
    for (MPDistanceMatrixResponse.Row row : matrix.getRows()) {
      List<String> elements = new ArrayList<>();
      for (MPDistanceMatrixResponse.DistanceMatrixElement element : row.getElements()) {
        // Distance and duration are rounded to whole numbers, for example 12.6 becomes 13.
        elements.add(Math.round(element.getDistance().getValue()) + " m " + Math.round(element.getDuration().getValue()) + " s");
      }
      print("distance matrix row", elements);
    }
  }

  /**
   * Live data over MQTT from the broker that the service names (mosquitto, started here when none
   * runs), while an activity of the app is started; the updates are published as their owner does.
   */
  private static void liveData() throws Exception {
    MqttBroker.start();
    // An activity is started because the live data connection is expected to follow the app's
    // foreground state, which the end of this step checks by stopping it.
    ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
    LiveDataManager live = LiveDataManager.getInstance();
    ActiveLiveDataModel active = await(done -> live.getActiveLiveData(done::complete));
    print("live data active", active.getDomainTypes());
    // Synchronized because the subscribed listener adds to it while until reads it, and the thread
    // that listener runs on is not fixed here.
    List<MPLiveTopic> subscribed = Collections.synchronizedList(new ArrayList<>());
    live.setOnLiveDataManagerStateChangedListener(state -> print("live state", state));
    live.setOnErrorListener(error -> print("live error", error));
    live.setOnTopicSubscribedListener(topic -> {
      print("subscribed", topic);
      subscribed.add(topic);
    });
    live.setOnTopicSubscribeErrorListener((error, topic) -> print("subscribe error " + topic, error));
    live.setOnTopicUnsubscribedListener(topic -> print("unsubscribed", topic));
    live.setOnReceivedLiveUpdateListener((topic, update) -> print("live update " + topic, liveValue(update)));
    // Its location id is #; only the three topics below are waited on, so whatever happens to this
    // one shows only through the listeners' prints.
    MPLiveTopic rejected = LiveTopicCriteria.getBuilder("demo-campus").setLocationId("#").setDomainType("occupancy").build();
    live.subscribeTopic(rejected);
    MPLiveTopic oakOccupancy = LiveTopicCriteria.getBuilder("demo-campus").setLocationId("a-oak").setDomainType("occupancy").build();
    MPLiveTopic oakAvailability = LiveTopicCriteria.getBuilder("demo-campus").setLocationId("a-oak").setDomainType("availability").build();
    MPLiveTopic kioskPosition = LiveTopicCriteria.getBuilder("demo-campus").setLocationId("b-kiosk").setDomainType("position").build();
    live.subscribeTopics(Arrays.asList(oakOccupancy, oakAvailability, kioskPosition));
    // Waits until all three topics are confirmed and every value read through liveValues is
    // present, none meaning a location has no update of that type yet.
    until(() -> subscribed.containsAll(Arrays.asList(oakOccupancy, oakAvailability, kioskPosition)) && !liveValues().contains("none"));
    print("live values", liveValues() + ", state " + live.getLiveDataManagerState());

    // All updates in one round carry the same timestamp, made fresh from the current time.
    String now = Instant.now().toString();
    MqttBroker.publish(liveUpdate("a-oak", "hall-a", "hall-a-1", "occupancy", now, "\"nrOfPeople\": 3"));
    MqttBroker.publish(liveUpdate("a-oak", "hall-a", "hall-a-1", "availability", now, "\"available\": false"));
    MqttBroker.publish(liveUpdate("b-kiosk", "hall-b", "hall-b-1", "position", now,
        "\"geometry\": {\"type\": \"Point\", \"coordinates\": [12.5702, 55.6698]}, \"floorIndex\": 0"));
    // Waits for all three published values: the kiosk's position ends the text with floor 0, and
    // both a-oak values are in the middle.
    until(() -> liveValues().endsWith("floor 0") && liveValues().contains("3 people, not available"));
    print("published, live values", liveValues());

    live.unsubscribeTopic(oakOccupancy);
    // Waits for the unsubscribe to take effect before publishing, so the update below is sent only
    // after the topic is gone.
    until(() -> !live.getSubscribedTopics().contains(oakOccupancy));
    now = Instant.now().toString();
    MqttBroker.publish(liveUpdate("a-oak", "hall-a", "hall-a-1", "occupancy", now, "\"nrOfPeople\": 5"));
    MqttBroker.publish(liveUpdate("a-oak", "hall-a", "hall-a-1", "availability", now, "\"available\": true"));
    // The check matches any number of people before available, so it ends on the availability
    // change whether the occupancy update of 5 reached the location or not.
    until(() -> liveValues().contains("people, available"));
    print("after unsubscribing a-oak's occupancy and publishing 5 people, live values", liveValues());

    print("broker", "stopped");
    MqttBroker.stop();
    // The topics must still be listed as subscribed while the state is anything but CONNECTED, so
    // this catches the lost connection and not an unsubscribe.
    until(() -> !live.getSubscribedTopics().isEmpty() && live.getLiveDataManagerState() != LiveDataManagerState.CONNECTED);
    print("while the connection is lost, state", live.getLiveDataManagerState());
    // Emptied so that only a subscription confirmed after the restart can satisfy the wait below.
    subscribed.clear();
    MqttBroker.start();
    print("broker", "started again");
    // The new position is published only after the kiosk topic is confirmed again, or the broker
    // could drop it with no subscriber.
    until(() -> subscribed.contains(kioskPosition));
    MqttBroker.publish(liveUpdate("b-kiosk", "hall-b", "hall-b-1", "position", Instant.now().toString(),
        "\"geometry\": {\"type\": \"Point\", \"coordinates\": [12.5709, 55.6705]}, \"floorIndex\": 1"));
    until(() -> liveValues().endsWith("floor 1"));
    print("reconnected, live values", liveValues() + ", state " + live.getLiveDataManagerState());

    live.unsubscribeTopic(oakAvailability);
    live.unsubscribeTopic(kioskPosition);
    // Waits until no topic is left before stopping the activity, so the state change seen next
    // comes from the app going to the background.
    until(live.getSubscribedTopics()::isEmpty);
    activity.stop();
    until(() -> !live.getLiveDataManagerState().equals(LiveDataManagerState.CONNECTED));
    print("the app in the background, state", live.getLiveDataManagerState());
  }

  /** A live update as its owner publishes it. */
  private static String liveUpdate(String id, String building, String floor, String domainType, String timestamp, String properties) {
    // Builds the JSON by joining strings without escaping, so the values passed in must contain no
    // quotes or backslashes; properties is put inside the properties object as it is.
    return "{\"id\": \"" + id + "\", \"dataSetId\": \"demo-campus\", \"buildingId\": \"" + building + "\", \"floorId\": \""
        + floor + "\", \"domainType\": \"" + domainType + "\", \"timestamp\": \"" + timestamp + "\", \"properties\": {" + properties + "}}";
  }

  private static String liveValue(LiveUpdate update) {
    // A null update is mapped to none first because a switch on a null String throws a
    // NullPointerException.
    switch (update == null ? "none" : update.getDomainType()) {
      case "none":
        return "none";
      case "occupancy":
        return update.getOccupancyProperties().getNoOfPeople() + " people";
      case "availability":
        return update.getAvailabilityProperty().isAvailable() ? "available" : "not available";
      // Every domain type other than the two above is read as a position.
      default:
        return "at " + update.getPositionProperty().getPoint().getLat() + ", " + update.getPositionProperty().getPoint().getLng()
            + ", floor " + update.getPositionProperty().getFloorIndex();
    }
  }

  /** What the locations a-oak and b-kiosk hold of their live data. */
  private static String liveValues() {
    // Both locations are looked up on every call, so the text follows whatever the SDK currently
    // holds for them; a missing one throws.
    MPLocation oak = QuadaRix.getLocationById("a-oak");
    MPLocation kiosk = QuadaRix.getLocationById("b-kiosk");
    return "a-oak " + liveValue(oak.getLiveUpdate("occupancy")) + ", " + liveValue(oak.getLiveUpdate("availability")) + "; b-kiosk "
        + liveValue(kiosk.getLiveUpdate("position")) + ", its position " + kiosk.getPosition().getLat() + ", " + kiosk.getPosition().getLng()
        + ", floor " + kiosk.getFloorIndex();
  }

  /** An app's own location source, with fixed locations: always available. */
  private static class OwnSource implements MPLocationSource {
    /**
     * Fixed in size, as Arrays.asList is, and handed out as it is by getLocations and to
     * observers.
     */
    private final List<MPLocation> locations;

    OwnSource(MPLocation... locations) {
      this.locations = Arrays.asList(locations);
    }

    @Override
    public void addLocationsObserver(MPLocationsObserver observer) {
      // An observer gets the locations and the AVAILABLE status right away on being added, so
      // nothing needs to be sent later.
      observer.onLocationsUpdated(locations, this);
      observer.onStatusChanged(MPLocationSourceStatus.AVAILABLE, this);
    }

    @Override
    public void removeLocationsObserver(MPLocationsObserver observer) {
    }

    @Override
    public List<MPLocation> getLocations() {
      return locations;
    }

    @Override
    public MPLocationSourceStatus getStatus() {
      return MPLocationSourceStatus.AVAILABLE;
    }

    @Override
    public int getSourceId() {
      // A fixed id; the status listener above prints the id with each status.
      return 7;
    }

    @Override
    public void clearCache() {
    }

    @Override
    public void terminate() {
    }
  }

  /**
   * Looks each id up and takes its point; an id with no location throws a NullPointerException.
   */
  private static List<MPPoint> points(String... ids) {
    List<MPPoint> points = new ArrayList<>();
    for (String id : ids) {
      points.add(QuadaRix.getLocationById(id).getPoint());
    }
    return points;
  }

  /**
   * Sorted by default so that lists whose order is not fixed print the same on every run.
   */
  private static List<String> names(List<MPLocation> locations) {
    return names(locations, true);
  }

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

  static void print(String what, Object result) {
    // Prints one line as what: result, the result by its toString, or null.
    System.out.println(what + ": " + result);
  }

  /** The requests the service answered since the last call, sorted, with their counts. */
  private static String answered() {
    // A TreeMap sorts the request names, and merge counts repeats: requests b, a, a give a x2, b.
    TreeMap<String, Integer> answers = new TreeMap<>();
    // Read and cleared inside one lock on the shared list, so no request added between the two is
    // lost; every call starts a fresh count.
    synchronized (IndoorMapsService.requests) {
      for (String request : IndoorMapsService.requests) {
        answers.merge(request, 1, Integer::sum);
      }
      IndoorMapsService.requests.clear();
    }
    StringBuilder text = new StringBuilder();
    answers.forEach((request, count) -> text.append(text.length() > 0 ? ", " : "").append(request).append(count > 1 ? " x" + count : ""));
    return text.toString();
  }

  /** Runs the main looper, its clock going on, as the app's main thread does, until the condition holds. */
  static void until(BooleanSupplier condition) throws InterruptedException {
    // At most 3000 rounds of 10 ms of looper time each, about 30 s, which is what await reports
    // when nothing came back; the condition is tested before each round, so one already true costs
    // no time.
    for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
      Shadows.shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
      // The real sleep gives work on other threads, such as network answers, time to arrive
      // between rounds of looper work.
      Thread.sleep(10);
    }
  }

  /** Starts the call, then runs the main looper until it is done. */
  static <T> T await(Consumer<CompletableFuture<T>> call) throws InterruptedException {
    CompletableFuture<T> done = new CompletableFuture<>();
    // The call must complete the future from its callback; a call that never does makes await wait
    // out the whole 30 s.
    call.accept(done);
    until(done::isDone);
    if (!done.isDone()) {
      print("no answer", "waited 30 s");
    }
    // getNow returns null when the call never completed, so callers receive null and not an
    // exception.
    return done.getNow(null);
  }
}

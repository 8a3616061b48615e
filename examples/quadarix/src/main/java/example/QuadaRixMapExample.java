// The indoor-maps SDK's map, as an app shows it: MapControl on the Mapbox stand-in under Robolectric,
// printing after each step what the stand-in holds (sources, layers, images, camera, view annotations)
// and what the app's listeners receive.
package example;

import static example.QuadaRixExample.await;
import static example.QuadaRixExample.print;
import static example.QuadaRixExample.until;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.maps.CameraState;
import com.mapbox.maps.MapView;
import com.mapbox.maps.ScreenCoordinate;
import com.mapbox.maps.Style;
import com.mapbox.maps.StyleObjectInfo;
import com.mapbox.maps.extension.style.layers.Layer;
import com.mapbox.maps.extension.style.layers.LayerKt;
import com.mapbox.maps.extension.style.sources.SourceKt;
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource;
import com.quadarix.core.MPDirectionsRenderer;
import com.quadarix.core.MPDirectionsService;
import com.quadarix.core.MPFilter;
import com.quadarix.core.MPLocation;
import com.quadarix.core.MPPoint;
import com.quadarix.core.MPPositionProvider;
import com.quadarix.core.MPPositionResultInterface;
import com.quadarix.core.MPRoute;
import com.quadarix.core.MPRouteLeg;
import com.quadarix.core.MPRouteStep;
import com.quadarix.core.MPSelectionBehavior;
import com.quadarix.core.MPSuccessListener;
import com.quadarix.core.MapControl;
import com.quadarix.core.OnPositionUpdateListener;
import com.quadarix.core.QuadaRix;
import com.quadarix.core.models.MPCameraPosition;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.mapbox.MPMapConfig;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import servers.StandInServers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class QuadaRixMapExample {
  /**
   * Kept in fields because every step after run reads the map view's style, camera and children
   * and acts through the same control.
   */
  private MapView mapView;
  private MapControl control;

  @Test
  public void run() throws Exception {
    StandInServers.start();
    // The activity is set up before load so the map view can be created from it and set as its
    // content.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    await(done -> QuadaRix.load(activity.getApplication(), "demo", done::complete));
    mapView = new MapView(activity);
    activity.setContentView(mapView);
    // The same demo key used to load is given to the config; the info window adapter turns a
    // marker id into a TextView holding that location's name.
    MPMapConfig config = new MPMapConfig.Builder(activity, mapView.getMapboxMap(), mapView, "demo", true)
        .setShowInfoWindowOnLocationClicked(true)
        .setShowUserPosition(true)
        .setInfoWindowAdapter(marker -> {
          TextView window = new TextView(activity);
          // Assumes each marker id names a location; an unknown id throws when the window is made.
          window.setText(QuadaRix.getLocationById(marker.getId()).getName());
          return window;
        })
        .build();
    control = await(done -> MapControl.create(config, (mapControl, error) -> {
      print("map control ready", "error " + error);
      done.complete(mapControl);
    }));
    // The steps share the one map and run in this order, each leaving floor, camera, selection or
    // route for the next step to see.
    showMap();
    floorsAndSelection();
    camera();
    directions();
    position();
  }

  /** The camera on North Campus: the ground floor's locations, the building outline and the floor plan. */
  private void showMap() throws Exception {
    // Gives the map time to settle after the control is made before the camera listener goes on,
    // so that listener prints only events from the move below.
    idle(500);
    control.addOnCameraEventListener(event -> print("camera event", event));
    // Zoom 18.5 around 55.68, 12.57, the view that floorsAndSelection comes back to after zooming
    // out.
    control.getMapProvider().getCameraOperator().moveCamera(new MPLatLng(55.68, 12.57), 18.5f);
    idle(1000);
    printLayers();
    printMap("show North Campus");
  }

  /**
   * The first floor, zoomed out (where markers that overlap cluster) and in again, then a tap beside
   * the rooms, a tap on a meeting room and a selection through the API.
   */
  private void floorsAndSelection() throws Exception {
    control.addOnFloorUpdateListener((building, floorIndex) -> print("floor update listener", (building == null ? null : building.getName()) + " floor " + floorIndex));
    control.setOnLocationSelectedListener(location -> print("location selected listener", location == null ? null : location.getName()));
    control.setOnMapClickListener((point, locations) -> {
      print("map click listener", String.format(Locale.ROOT, "%.5f,%.5f %s", point.getLat(), point.getLng(), names(locations)));
      // Returns false from the click listener, and the tap's outcome is printed by printMap
      // afterwards.
      return false;
    });
    control.selectFloor(1);
    idle(1000);
    printMap("selectFloor 1");
    control.getMapProvider().getCameraOperator().moveCamera(new MPLatLng(55.675, 12.57), 15f);
    idle(1000);
    printMap("zoom out to both campuses");
    control.getMapProvider().getCameraOperator().moveCamera(new MPLatLng(55.68, 12.57), 18.5f);
    idle(1000);
    // Screen pixels, near the top right of the map view.
    tap(new ScreenCoordinate(400, 100));
    idle(1000);
    printMap("tap at 400,100");
    MPLocation oak = QuadaRix.getLocationById("a-oak");
    // Point.fromLngLat takes longitude first, so the position's lng and lat are passed in that
    // order.
    ScreenCoordinate pixel = mapView.getMapboxMap().pixelForCoordinate(Point.fromLngLat(oak.getPosition().getLng(), oak.getPosition().getLat()));
    tap(pixel);
    idle(1000);
    printMap("tap on Meeting room Oak at " + Math.round(pixel.getX()) + "," + Math.round(pixel.getY()));
    MPLocation canteen = QuadaRix.getLocationById("b-canteen");
    // A selection behavior built with no options set.
    control.selectLocation(canteen, new MPSelectionBehavior.Builder().build());
    idle(2000);
    printMap("selectLocation Canteen");
  }

  /**
   * A filter fits the camera to the meeting rooms it finds and shows only them; the camera then
   * goes to Meeting room Oak.
   */
  private void camera() throws Exception {
    // Floor 1 is chosen again, since the selection above may have changed the shown floor.
    control.selectFloor(1);
    MPFilter meetingRooms = new MPFilter.Builder().setCategories(Collections.singletonList("meeting")).build();
    control.setFilter(meetingRooms, new MPSuccessListener() {
      @Override public void onSuccess() {
        print("setFilter", "success");
      }

      @Override public void onFailure() {
        print("setFilter", "failure");
      }
    });
    idle(2000);
    printMap("selectFloor 1, setFilter meeting rooms");
    // The filter goes before the camera moves, so the printMap below shows every location again.
    control.clearFilter();
    MPLatLng oak = QuadaRix.getLocationById("a-oak").getPosition().getLatLng();
    // Animates over 800 ms, and the 2000 ms idle that follows lets the animation end before the
    // map is printed.
    control.getMapProvider().getCameraOperator().animateCamera(new MPCameraPosition.Builder().setTarget(oak).setZoom(20).build(), 800,
        event -> print("animateCamera listener", event));
    idle(2000);
    printMap("clearFilter, animateCamera to Meeting room Oak, zoom 20");
  }

  /** A route from the Cafe (North Campus, ground floor) to Meeting room Pine (South Campus, first floor), leg by leg. */
  private void directions() throws Exception {
    MPRoute route = await(done -> MPDirectionsService.query(QuadaRix.getLocationById("a-cafe").getPoint(),
        QuadaRix.getLocationById("b-pine").getPoint(), (result, error) -> {
          // The result may be null when an error came back, and getLegs below would then throw.
          print("route Cafe to Meeting room Pine", "error " + error);
          done.complete(result);
        }));
    for (MPRouteLeg leg : route.getLegs()) {
      List<String> ways = new ArrayList<>();
      for (MPRouteStep step : leg.getSteps()) {
        ways.add(step.getHighway());
      }
      // Each leg prints its start and end floor as whole numbers, distance and duration rounded to
      // whole numbers, and the step highways in order.
      print("  leg " + route.getLegs().indexOf(leg), String.format(Locale.ROOT, "floor %d to %d, %.0f m, %.0f s, steps %s",
          (int) leg.getStartLocation().getFloorIndex(), (int) leg.getEndLocation().getFloorIndex(), leg.getDistance(), leg.getDuration(), ways));
    }
    MPDirectionsRenderer renderer = new MPDirectionsRenderer(control);
    renderer.setOnLegSelectedListener(leg -> print("leg selected listener", leg));
    // The route is set after the leg listener so that any leg chosen by setRoute reaches it.
    renderer.setRoute(route);
    idle(2000);
    printMap("setRoute, leg 0");
    // Starts at 1 because setRoute shows leg 0; a route of three legs prints after setRoute, then
    // leg 1, then leg 2.
    for (int leg = 1; leg < route.getLegs().size(); leg++) {
      renderer.nextLeg();
      idle(2000);
      printMap("nextLeg, leg " + leg);
    }
  }

  /** The app's own position provider puts the device in Hall B's first-floor hall; the position indicator shows it. */
  private void position() throws Exception {
    AppPositionProvider provider = new AppPositionProvider();
    // Set before moveTo, so any listener the SDK adds on being given the provider is there to get
    // the position.
    QuadaRix.setPositionProvider(provider);
    // Latitude, longitude and floor index 1, facing 90 degrees with a 4 m accuracy, the values the
    // printMap label repeats.
    provider.moveTo(new MPPoint(55.6705, 12.5700, 1), 90f, 4f);
    idle(1500);
    printMap("position 55.67050,12.57000 floor 1, bearing 90, accuracy 4 m");
    Style style = mapView.getMapboxMap().getStyle();
    for (String layer : new String[] {"PositioningCircleLayer", "PositioningPoiLayer"}) {
      // Prints the properties of the two layers by id; a missing layer would throw here.
      print("  layer " + layer, LayerKt.getLayer(style, layer).getProperties());
    }
  }

  /** An app's position provider: it tells its listeners each position it is given. */
  private static class AppPositionProvider implements MPPositionProvider {
    /**
     * Listeners in the order they were added; each moveTo tells all of them.
     */
    private final List<OnPositionUpdateListener> listeners = new ArrayList<>();
    /**
     * Null until the first moveTo, so getLatestPosition returns null before then.
     */
    private MPPositionResultInterface latest;

    void moveTo(MPPoint point, float bearing, float accuracy) {
      // Wraps the given values in a new result object; this provider always reports both a floor
      // and a bearing.
      latest = new MPPositionResultInterface() {
        @Override public MPPoint getPoint() {
          return point;
        }

        @Override public boolean hasFloor() {
          return true;
        }

        @Override public int getFloorIndex() {
          return point.getFloorIndex();
        }

        @Override public boolean hasBearing() {
          return true;
        }

        @Override public float getBearing() {
          return bearing;
        }

        @Override public float getAccuracy() {
          return accuracy;
        }
      };
      // Iterates over a copy so that a listener that adds or removes listeners while being told
      // does not break the loop.
      for (OnPositionUpdateListener listener : new ArrayList<>(listeners)) {
        listener.onPositionUpdate(latest);
      }
    }

    @Override public void addOnPositionUpdateListener(OnPositionUpdateListener listener) {
      listeners.add(listener);
    }

    @Override public void removeOnPositionUpdateListener(OnPositionUpdateListener listener) {
      listeners.remove(listener);
    }

    @Override public MPPositionResultInterface getLatestPosition() {
      return latest;
    }
  }

  private void tap(ScreenCoordinate pixel) {
    // Down and up carry the same time and place, so the map sees a tap with no movement and no
    // hold.
    long now = SystemClock.uptimeMillis();
    for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
      MotionEvent event = MotionEvent.obtain(now, now, action, (float) pixel.getX(), (float) pixel.getY(), 0);
      mapView.dispatchTouchEvent(event);
      // Each event is recycled after dispatch, going back to MotionEvent's pool.
      event.recycle();
    }
  }

  /**
   * Lists every style layer with its type and source, adding its filter only when the layer has
   * one.
   */
  private void printLayers() {
    Style style = mapView.getMapboxMap().getStyle();
    for (StyleObjectInfo info : style.getStyleLayers()) {
      Layer layer = LayerKt.getLayer(style, info.getId());
      print("layer " + info.getId(), info.getType() + " of " + layer.getSourceId()
          + (layer.getProperties().containsKey("filter") ? ", filter " + layer.getProperties().get("filter") : ""));
    }
  }

  /** The features of each source, the hidden layers, images, camera and view annotations. */
  private void printMap(String step) {
    System.out.println("-- " + step);
    Style style = mapView.getMapboxMap().getStyle();
    // GeoJSON sources are listed with their features; any other source prints only its type.
    for (StyleObjectInfo info : style.getStyleSources()) {
      if (!(SourceKt.getSource(style, info.getId()) instanceof GeoJsonSource)) {
        print("  source " + info.getId(), info.getType());
        continue;
      }
      List<String> features = new ArrayList<>();
      for (Feature feature : ((GeoJsonSource) SourceKt.getSource(style, info.getId())).getFeatures()) {
        features.add(describe(feature));
      }
      print("  source " + info.getId(), features.size() + " " + features);
    }
    List<String> hidden = new ArrayList<>();
    for (StyleObjectInfo info : style.getStyleLayers()) {
      // A layer counts as hidden only when its visibility property is none; a layer without that
      // property counts as shown.
      if ("none".equals(LayerKt.getLayer(style, info.getId()).getProperties().get("visibility"))) hidden.add(info.getId());
    }
    print("  hidden layers", hidden);
    print("  images", style.getImages().size());
    CameraState camera = mapView.getMapboxMap().getCameraState();
    print("  camera", String.format(Locale.ROOT, "center %.5f,%.5f zoom %.2f bearing %.1f", camera.getCenter().latitude(),
        camera.getCenter().longitude(), camera.getZoom(), camera.getBearing()));
    List<String> annotations = new ArrayList<>();
    // Only children the view annotation manager has options for are listed, the info window among
    // them; a TextView prints its text, any other view its toString.
    for (int i = 0; i < mapView.getChildCount(); i++) {
      View child = mapView.getChildAt(i);
      if (mapView.getViewAnnotationManager().getViewAnnotationOptions(child) != null) {
        annotations.add(child instanceof TextView ? ((TextView) child).getText().toString() : child.toString());
      }
    }
    print("  view annotations", annotations);
  }

  /** A feature's id and geometry, and what it shows: icon, label, fill or line. */
  private static String describe(Feature feature) {
    JsonObject p = feature.properties();
    // A feature counts as a marker when its iconId is only capital letters and underscores, so
    // MARKER_A does and cafe.png does not; a marker is named by that icon, any other feature by
    // its id.
    boolean marker = p.has("iconId") && p.get("iconId").getAsString().matches("[A-Z_]+");
    StringBuilder text = new StringBuilder((marker ? p.get("iconId").getAsString() : feature.id()) + " " + feature.geometry().type());
    // Point features with no id get their coordinates instead, to five decimals.
    if (feature.id() == null && feature.geometry() instanceof Point) {
      text.append(String.format(Locale.ROOT, " at %.5f,%.5f", ((Point) feature.geometry()).latitude(), ((Point) feature.geometry()).longitude()));
    }
    if (feature.geometry() instanceof LineString) text.append(" of ").append(((LineString) feature.geometry()).coordinates().size()).append(" points");
    // A label that is there but JSON null is skipped, since getAsString would throw on it.
    if (p.has("formattedLabel") && !p.get("formattedLabel").isJsonNull()) text.append(" '").append(p.get("formattedLabel").getAsString()).append("'");
    // A non-marker icon is only noted, not named.
    if (p.has("iconId") && !marker) text.append(" icon");
    if (p.has("is2DModel")) text.append(" 2D model");
    if (p.has("model3DId")) text.append(" 3D model");
    if (p.has("fillColor")) text.append(" fill ").append(p.get("fillColor").getAsString());
    if (p.has("strokeColor")) text.append(" stroke ").append(p.get("strokeColor").getAsString());
    return text.toString();
  }

  private static List<String> names(List<MPLocation> locations) {
    List<String> names = new ArrayList<>();
    // Locations given as null, as the map click listener may give them, are treated as an empty
    // list; unlike the names of QuadaRixExample, this one keeps the given order.
    for (MPLocation location : locations == null ? new ArrayList<MPLocation>() : locations) {
      names.add(location.getName());
    }
    return names;
  }

  /** Runs the main looper, its clock going on, for that long. */
  private static void idle(long millis) throws InterruptedException {
    // Measured on SystemClock, which idleFor moves on by 10 ms a round, so 1000 ms takes about 100
    // rounds; until's 3000-round cap limits any wait to about 30 s.
    long start = SystemClock.uptimeMillis();
    until(() -> SystemClock.uptimeMillis() - start >= millis);
  }
}

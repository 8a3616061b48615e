// Stand-in for Mapbox Directions (api.mapbox.com/directions/v5): a straight walk, ride or drive between each two coordinates given.
package servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers /directions/v5/mapbox/{profile}/{lng,lat;lng,lat;...} with one route whose legs go
 * straight from each coordinate to the next: a "depart" step along the line and an "arrive" step,
 * with the great-circle distance and the time at the profile's speed.
 */
final class MapboxDirections {
  private static final Pattern PATH = Pattern.compile("/directions/v5/mapbox/([^/]+)/([^/?]+)");
  /** Speeds in m/s by profile. */
  private static final Map<String, Double> SPEEDS = Map.of("walking", 1.4, "cycling", 4.2, "driving", 13.9, "driving-traffic", 11.1);

  private MapboxDirections() {
  }

  static void handle(HttpExchange exchange) throws IOException {
    // The query string is never read, including the access token and options such as steps and
    // geometries. Mapbox answers 401 when the token is missing. Mapbox also leaves steps out
    // unless asked and encodes geometry as a polyline by default. This stub always sends steps,
    // with GeoJSON LineStrings.
    Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
    JsonObject answer = new JsonObject();
    int status = 200;
    String[] coordinates = path.matches() ? path.group(2).split(";") : new String[0];
    if (!path.matches() || !SPEEDS.containsKey(path.group(1))) {
      status = 404;
      answer.addProperty("code", "ProfileNotFound");
    } else if (coordinates.length < 2) {
      status = 422;
      answer.addProperty("code", "InvalidInput");
    } else {
      answer.addProperty("code", "Ok");
      answer.add("routes", route(coordinates, path.group(1)));
      JsonArray waypoints = new JsonArray();
      for (String coordinate : coordinates) {
        JsonObject waypoint = new JsonObject();
        waypoint.addProperty("name", "");
        waypoint.add("location", position(coordinate));
        waypoints.add(waypoint);
      }
      answer.add("waypoints", waypoints);
    }
    IndoorMapsService.requests.add("api.mapbox.com" + exchange.getRequestURI().getPath() + " " + status);
    byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static JsonArray route(String[] coordinates, String profile) {
    double speed = SPEEDS.get(profile);
    String mode = profile.startsWith("driving") ? "driving" : profile;
    JsonArray legs = new JsonArray();
    double distance = 0;
    for (int i = 1; i < coordinates.length; i++) {
      JsonArray from = position(coordinates[i - 1]);
      JsonArray to = position(coordinates[i]);
      double meters = meters(from, to);
      JsonArray line = new JsonArray();
      line.add(from);
      line.add(to);
      JsonArray steps = new JsonArray();
      steps.add(step("depart", from, line, meters, speed, mode));
      JsonArray end = new JsonArray();
      end.add(to);
      end.add(to);
      steps.add(step("arrive", to, end, 0, speed, mode));
      JsonObject leg = new JsonObject();
      leg.addProperty("distance", meters);
      leg.addProperty("duration", meters / speed);
      leg.add("steps", steps);
      legs.add(leg);
      distance += meters;
    }
    // Unlike Mapbox's default response, the route gets no route-level geometry; only the steps
    // carry lines.
    JsonObject route = new JsonObject();
    route.addProperty("distance", distance);
    route.addProperty("duration", distance / speed);
    route.add("legs", legs);
    JsonArray routes = new JsonArray();
    routes.add(route);
    return routes;
  }

  private static JsonObject step(String type, JsonArray at, JsonArray line, double meters, double speed, String mode) {
    JsonObject geometry = new JsonObject();
    geometry.addProperty("type", "LineString");
    geometry.add("coordinates", line);
    JsonObject maneuver = new JsonObject();
    maneuver.addProperty("type", type);
    maneuver.add("location", at);
    JsonObject step = new JsonObject();
    step.addProperty("distance", meters);
    step.addProperty("duration", meters / speed);
    step.add("geometry", geometry);
    step.add("maneuver", maneuver);
    step.addProperty("mode", mode);
    return step;
  }

  /** "lng,lat" as [lng, lat]. */
  private static JsonArray position(String coordinate) {
    // A coordinate that fails to parse throws here, and the exchange ends without any answer.
    // Mapbox answers such input with 422 InvalidInput.
    String[] parts = coordinate.split(",");
    JsonArray position = new JsonArray();
    position.add(Double.parseDouble(parts[0]));
    position.add(Double.parseDouble(parts[1]));
    return position;
  }

  private static double meters(JsonArray from, JsonArray to) {
    return IndoorMapsService.greatCircle(new double[] {from.get(1).getAsDouble(), from.get(0).getAsDouble()},
        new double[] {to.get(1).getAsDouble(), to.get(0).getAsDouble()});
  }
}

// Stand-in for the indoor-maps service (api.service.example, api.solutions.example, app.service.example), answering from stubs/data/indoor.
package servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

/**
 * A solution is a folder under stubs/data/indoor named by its API key: its sections as JSON in the
 * default language, and a dictionary per other language ("fr.json") for the texts. The service
 * picks a section's part by venue, translates its texts, leaves out the locations that the user
 * roles asked for may not see, answers 304 when If-None-Match holds the MD5 of the answer,
 * measures distance matrices on the locations' coordinates, and gives the live data of
 * livedata.json (the broker's address, and the latest update of each location and domain type;
 * the data's owner publishes newer ones to the broker). Images (app.service.example) are the
 * PNGs under stubs/data/indoor/images, scaled to the width and height asked for, and the models there.
 */
public final class IndoorMapsService {
  private static final Pattern API = Pattern.compile("/([^/]+)/api(?:/([^/]+))?/?.*");
  /** Where the service's texts stand: the values of these keys, and of a location's categories. */
  private static final List<String> TEXT_KEYS = Arrays.asList("name", "value", "description", "floorName", "label");
  /** Walking speed in m/s, and the time in s that a change of floor adds. */
  private static final double WALKING_SPEED = 1.2;
  private static final double FLOOR_CHANGE = 15;

  /** "host path status" of each request answered, in order. */
  public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());

  private IndoorMapsService() {
  }

  private static File data(String path) {
    return new File(System.getProperty("stubs.data"), "indoor/" + path);
  }

  /** A status, a content type and a body. */
  private static final class Answer {
    final int status;
    final String type;
    final byte[] body;

    Answer(int status, String type, byte[] body) {
      this.status = status;
      this.type = type;
      this.body = body;
    }

    Answer(int status, String json) {
      this(status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }
  }

  static void handle(HttpExchange exchange) throws IOException {
    Answer answer = answer(exchange.getRequestHeaders().getFirst("Host"), exchange.getRequestURI().getRawPath(),
        exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders().getFirst("If-None-Match"));
    exchange.getResponseHeaders().set("Content-Type", answer.type);
    exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
    exchange.getResponseBody().write(answer.body);
    exchange.close();
  }

  /**
   * Serves api.solutions.example by itself, at the address the hosts file gives that name: its
   * distance matrix requests carry a "|" in their query, which the JDK's server refuses and the
   * service takes. Reads one GET request per connection.
   */
  static void serveSolutionsHost(SSLContext tls, Executor executor) throws IOException {
    ServerSocket server = tls.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("api.solutions.example"));
    executor.execute(() -> {
      while (!server.isClosed()) {
        try {
          Socket client = server.accept();
          executor.execute(() -> serve(client));
        } catch (IOException e) {
          return;
        }
      }
    });
  }

  private static void serve(Socket client) {
    try (Socket socket = client) {
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
      String[] requestLine = String.valueOf(in.readLine()).split(" ");
      Map<String, String> headers = new HashMap<>();
      for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
        int colon = line.indexOf(':');
        headers.put(line.substring(0, Math.max(colon, 0)).trim().toLowerCase(), line.substring(colon + 1).trim());
      }
      String target = requestLine.length > 1 ? requestLine[1] : "/";
      int question = target.indexOf('?');
      Answer answer = answer(headers.get("host"), question < 0 ? target : target.substring(0, question),
          question < 0 ? null : target.substring(question + 1), headers.get("if-none-match"));
      OutputStream out = socket.getOutputStream();
      out.write(("HTTP/1.1 " + answer.status + " \r\nContent-Type: " + answer.type + "\r\nContent-Length: " + answer.body.length
          + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
      out.write(answer.body);
      out.flush();
    } catch (IOException e) {
      // the client went away
    }
  }

  private static Answer answer(String hostHeader, String path, String query, String ifNoneMatch) throws IOException {
    String host = String.valueOf(hostHeader).replaceFirst(":\\d+$", "");
    Answer answer = "app.service.example".equals(host) ? image(path, params(query)) : api(path, params(query), ifNoneMatch);
    requests.add(host + path + (query != null ? "?" + query : "") + " " + answer.status);
    return answer;
  }

  private static Map<String, String> params(String query) {
    Map<String, String> params = new HashMap<>();
    for (String pair : query == null ? new String[0] : query.split("&")) {
      int equals = pair.indexOf('=');
      if (equals > 0) {
        // a repeated parameter, as "topic", holds its values joined by ","
        params.merge(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8), (a, b) -> a + "," + b);
      }
    }
    return params;
  }

  /** An image of stubs/data/indoor/images, scaled to fit the width and height asked for; another file (a model) as it is. */
  private static Answer image(String path, Map<String, String> params) throws IOException {
    File file = data("images" + path);
    if (path.contains("..") || !file.isFile()) {
      return new Answer(404, "text/plain", new byte[0]);
    }
    BufferedImage image = ImageIO.read(file);
    if (image == null) {
      return new Answer(200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }
    int width = Integer.parseInt(params.getOrDefault("width", "0"));
    int height = Integer.parseInt(params.getOrDefault("height", "0"));
    if (width > 0 || height > 0) {
      // "fit=contain": the largest size with the image's proportions inside the box asked for
      double scale = Math.min(width > 0 ? (double) width / image.getWidth() : Double.MAX_VALUE,
          height > 0 ? (double) height / image.getHeight() : Double.MAX_VALUE);
      BufferedImage scaled = new BufferedImage(Math.max(1, (int) Math.round(image.getWidth() * scale)),
          Math.max(1, (int) Math.round(image.getHeight() * scale)), BufferedImage.TYPE_INT_ARGB);
      Graphics2D graphics = scaled.createGraphics();
      graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      graphics.drawImage(image, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
      graphics.dispose();
      image = scaled;
    }
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    return new Answer(200, "image/png", png.toByteArray());
  }

  private static Answer api(String path, Map<String, String> params, String ifNoneMatch) throws IOException {
    Matcher matcher = API.matcher(path);
    File solution = matcher.matches() && !matcher.group(1).contains("..") ? data(matcher.group(1)) : null;
    if (solution == null || !new File(solution, "solution.json").isFile()) {
      return new Answer(403, "{\"error\":\"Unknown API key\"}");
    }
    String section = matcher.group(2) == null ? "" : matcher.group(2);
    String venue = params.get("venue");
    JsonElement answer;
    switch (section) {
      case "":
        answer = read(solution, "gateway.json");
        break;
      case "solution":
      case "appconfig":
      case "categories":
      case "userroles":
      case "venues":
        answer = read(solution, section + ".json");
        break;
      case "dataset":
        JsonObject about = read(solution, "solution.json").getAsJsonObject();
        JsonObject dataSet = new JsonObject();
        dataSet.add("id", about.get("id"));
        dataSet.add("name", about.get("name"));
        answer = dataSet;
        break;
      case "buildings":
        answer = buildings(solution, venue);
        break;
      case "floors":
      case "floorplan":
        answer = floors(solution, venue, section.equals("floorplan"));
        break;
      case "wall":
      case "extrusion":
        answer = new File(solution, section + ".json").isFile() ? read(solution, section + ".json") : new JsonArray();
        break;
      case "locations":
        answer = locations(solution, venue, params.get("appUserRoleIds"));
        break;
      case "graph":
        JsonArray graphs = new JsonArray();
        for (JsonObject graph : objects(read(solution, "graph.json"))) {
          if (venue == null || venue.equals(graph.get("graphId").getAsString())) {
            graphs.add(graph);
          }
        }
        answer = new JsonObject();
        answer.getAsJsonObject().add("graphs", graphs);
        break;
      case "routeelements":
        answer = new JsonObject();
        answer.getAsJsonObject().add("elements", new JsonArray());
        break;
      case "distancematrix":
        answer = distanceMatrix(solution, params);
        break;
      case "livedata":
        answer = liveData(solution, path.substring(path.lastIndexOf('/') + 1), params);
        break;
      default:
        answer = null;
    }
    if (answer == null) {
      return new Answer(404, "{\"error\":\"No such section\"}");
    }
    translate(answer, dictionary(solution, params.get("lr")), false);
    String body = answer.toString();
    return ("\"" + md5(body.getBytes(StandardCharsets.UTF_8)) + "\"").equals(ifNoneMatch) ? new Answer(304, "") : new Answer(200, body);
  }

  private static JsonElement read(File solution, String name) throws IOException {
    return JsonParser.parseString(new String(Files.readAllBytes(new File(solution, name).toPath()), StandardCharsets.UTF_8));
  }

  private static List<JsonObject> objects(JsonElement array) {
    List<JsonObject> objects = new ArrayList<>();
    for (JsonElement each : array.getAsJsonArray()) {
      objects.add(each.getAsJsonObject());
    }
    return objects;
  }

  private static JsonArray buildings(File solution, String venue) throws IOException {
    JsonArray buildings = new JsonArray();
    for (JsonObject building : objects(read(solution, "buildings.json"))) {
      if (venue == null || venue.equals(building.get("venueId").getAsString())) {
        buildings.add(building);
      }
    }
    return buildings;
  }

  /** The floors of the venue's buildings, or their outlines as floor plans. */
  private static JsonArray floors(File solution, String venue, boolean outlines) throws IOException {
    JsonArray floors = new JsonArray();
    for (JsonObject building : objects(buildings(solution, venue))) {
      for (JsonObject floor : objects(building.get("floors"))) {
        JsonObject outline = new JsonObject();
        outline.add("id", floor.get("id"));
        outline.add("geometry", floor.get("geometry"));
        floors.add(outlines ? outline : floor);
      }
    }
    return floors;
  }

  /** The venue's locations that have no restrictions, or one of the roles asked for. */
  private static JsonArray locations(File solution, String venue, String roles) throws IOException {
    String administrativeId = null;
    for (JsonObject each : objects(read(solution, "venues.json"))) {
      if (each.get("id").getAsString().equals(venue)) {
        administrativeId = each.get("administrativeId").getAsString();
      }
    }
    List<String> asked = roles == null ? Collections.emptyList() : Arrays.asList(roles.split(","));
    JsonArray locations = new JsonArray();
    for (JsonObject location : objects(read(solution, "locations.json"))) {
      if (venue != null && !location.getAsJsonObject("properties").get("venue").getAsString().equals(administrativeId)) {
        continue;
      }
      JsonArray restrictions = location.has("restrictions") ? location.getAsJsonArray("restrictions") : new JsonArray();
      boolean allowed = restrictions.isEmpty();
      for (JsonElement role : restrictions) {
        allowed |= asked.contains(role.getAsString());
      }
      if (allowed) {
        locations.add(location);
      }
    }
    return locations;
  }

  /**
   * The great-circle distance between each origin and each destination ("lat,lng,floor" joined by
   * "|"), and the time to walk it; none on a graph that the solution lacks.
   */
  private static JsonObject distanceMatrix(File solution, Map<String, String> params) throws IOException {
    boolean known = false;
    for (JsonObject each : objects(read(solution, "venues.json"))) {
      known |= each.get("id").getAsString().equals(params.get("graphId"));
    }
    JsonObject matrix = new JsonObject();
    JsonArray rows = new JsonArray();
    matrix.addProperty("status", known && params.containsKey("origins") && params.containsKey("destinations") ? "OK" : "INVALID_REQUEST");
    matrix.add("rows", rows);
    if (!matrix.get("status").getAsString().equals("OK")) {
      return matrix;
    }
    for (String origin : params.get("origins").split("\\|")) {
      JsonArray elements = new JsonArray();
      for (String destination : params.get("destinations").split("\\|")) {
        double[] from = point(origin);
        double[] to = point(destination);
        double meters = greatCircle(from, to);
        JsonObject element = new JsonObject();
        element.addProperty("status", "OK");
        element.add("distance", value(Math.round(meters)));
        element.add("duration", value(Math.round(meters / WALKING_SPEED + Math.abs(from[2] - to[2]) * FLOOR_CHANGE)));
        elements.add(element);
      }
      JsonObject row = new JsonObject();
      row.add("elements", elements);
      rows.add(row);
    }
    return matrix;
  }

  /**
   * The solution's live data (livedata.json): "active" gives its domain types and the broker that
   * publishes their updates, "updates" the latest update of each location on the topics asked for
   * ("+" matches any part), those changed after "since" (local time, as the SDK sends it) when it
   * is given.
   */
  private static JsonElement liveData(File solution, String what, Map<String, String> params) throws IOException {
    JsonObject data = read(solution, "livedata.json").getAsJsonObject();
    if (what.equals("active")) {
      JsonObject active = new JsonObject();
      active.add("domainTypes", data.get("domainTypes"));
      active.add("broker", data.get("broker"));
      return active;
    }
    if (!what.equals("updates")) {
      return null;
    }
    long since = params.containsKey("since")
        ? LocalDateTime.parse(params.get("since")).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() : Long.MIN_VALUE;
    JsonArray updates = new JsonArray();
    for (JsonObject update : objects(data.get("updates"))) {
      String[] parts = {update.get("dataSetId").getAsString(), update.get("buildingId").getAsString(),
          update.get("floorId").getAsString(), update.get("id").getAsString(), update.get("domainType").getAsString()};
      boolean asked = false;
      for (String topic : params.getOrDefault("topic", "").split(",")) {
        String[] filter = topic.split("/");
        boolean matches = filter.length == parts.length;
        for (int i = 0; matches && i < parts.length; i++) {
          matches = filter[i].equals("+") || filter[i].equals(parts[i]);
        }
        asked |= matches;
      }
      if (asked && Instant.parse(update.get("timestamp").getAsString()).toEpochMilli() > since) {
        updates.add(update);
      }
    }
    return updates;
  }

  private static JsonObject value(long value) {
    JsonObject object = new JsonObject();
    object.addProperty("value", value);
    return object;
  }

  private static double[] point(String text) {
    String[] parts = text.split(",");
    return new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), parts.length > 2 ? Double.parseDouble(parts[2]) : 0};
  }

  static double greatCircle(double[] a, double[] b) {
    double dLat = Math.toRadians(b[0] - a[0]);
    double dLng = Math.toRadians(b[1] - a[1]);
    double h = Math.pow(Math.sin(dLat / 2), 2)
        + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
    return 2 * 6371008.8 * Math.asin(Math.sqrt(Math.min(1, h)));
  }

  /** The solution's texts in the language, or null for its default language or one it lacks. */
  private static JsonObject dictionary(File solution, String language) throws IOException {
    boolean known = language != null && !language.contains("..") && new File(solution, language + ".json").isFile();
    return known ? read(solution, language + ".json").getAsJsonObject() : null;
  }

  /** Translates the texts in place: the values of TEXT_KEYS, and those of "categories" objects. */
  private static void translate(JsonElement json, JsonObject dictionary, boolean texts) {
    if (dictionary != null && json.isJsonArray()) {
      for (JsonElement each : json.getAsJsonArray()) {
        translate(each, dictionary, false);
      }
    } else if (dictionary != null && json.isJsonObject()) {
      for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
        JsonElement value = entry.getValue();
        if (!value.isJsonPrimitive()) {
          translate(value, dictionary, entry.getKey().equals("categories"));
        } else if ((texts || TEXT_KEYS.contains(entry.getKey())) && dictionary.has(value.getAsString())) {
          entry.setValue(dictionary.get(value.getAsString()));
        }
      }
    }
  }

  private static String md5(byte[] body) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

}

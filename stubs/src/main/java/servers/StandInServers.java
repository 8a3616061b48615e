// Stand-in for the servers that the code names by host, served over HTTPS on this machine (the
// run's hosts file points those names here): the offline-plan API of app.floorplans.example, which
// answers from the plan folders under stubs/data/plans and zips them when asked, the error
// reports of app.error-reports.example, which it keeps and prints, Mapbox Directions of
// api.mapbox.com (MapboxDirections), and the indoor-maps service (IndoorMapsService) on every other
// path and on api.solutions.example.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServers {
  private static final Pattern PLAN_INFO = Pattern.compile("/api/v2/expo-offline/([^/]+)/get-or-create/latest");
  private static final Pattern PLAN_FILE = Pattern.compile("/files/([^/_]+)_(\\d+)\\.zip");
  private static final char[] PASSWORD = "changeit".toCharArray();

  /** The bodies of the error reports received, in order. */
  public static final List<String> errorReports = Collections.synchronizedList(new ArrayList<>());

  private static HttpsServer server;

  /** Starts the servers on port 443 once; a port already taken means they run in this process. */
  public static synchronized void start() throws Exception {
    if (server != null) return;
    KeyStore keys = KeyStore.getInstance("JKS");
    try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
      keys.load(in, PASSWORD);
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, PASSWORD);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), null, null);
    try {
      server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    } catch (BindException e) {
      return;
    }
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    // Handlers are chosen by path alone, never by the Host header, so every host name pointed here
    // answers all of these paths. Each real host serves only its own API.
    server.createContext("/api/v2/expo-offline/", StandInServers::planInfo);
    server.createContext("/files/", StandInServers::planFile);
    server.createContext("/api/report-error", StandInServers::errorReport);
    server.createContext("/directions/v5/", MapboxDirections::handle);
    server.createContext("/", IndoorMapsService::handle);
    ExecutorService executor = Executors.newCachedThreadPool(task -> {
      Thread thread = new Thread(task, "stand-in-servers");
      thread.setDaemon(true);
      return thread;
    });
    server.setExecutor(executor);
    server.start();
    IndoorMapsService.serveSolutionsHost(tls, executor);
  }

  private static File planDir(String expoKey) {
    return new File(System.getProperty("stubs.data"), "plans/" + expoKey);
  }

  /** The newest version the plan folder holds, or -1 for a plan that isn't there. */
  private static int latestVersion(String expoKey) {
    int latest = -1;
    String[] versions = planDir(expoKey).list();
    for (String version : versions == null ? new String[0] : versions) {
      if (version.matches("\\d+")) latest = Math.max(latest, Integer.parseInt(version));
    }
    return latest;
  }

  private static void planInfo(HttpExchange exchange) throws IOException {
    Matcher path = PLAN_INFO.matcher(exchange.getRequestURI().getPath());
    int version = path.matches() ? latestVersion(path.group(1)) : -1;
    if (version < 0) {
      send(exchange, 404, "application/json", "{\"error\":\"No such expo\"}".getBytes(StandardCharsets.UTF_8));
      return;
    }
    String expoKey = path.group(1);
    String fileName = expoKey + "_" + version + ".zip";
    String json = "{\"expoKey\":\"" + expoKey + "\",\"version\":" + version + ",\"status\":2,\"fileName\":\""
        + fileName + "\",\"fileUrl\":\"https://app.floorplans.example/files/" + fileName + "\"}";
    send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
  }

  private static void planFile(HttpExchange exchange) throws IOException {
    Matcher path = PLAN_FILE.matcher(exchange.getRequestURI().getPath());
    File dir = path.matches() ? new File(planDir(path.group(1)), path.group(2)) : null;
    if (dir == null || !dir.isDirectory()) {
      send(exchange, 404, "text/plain", "No such file".getBytes(StandardCharsets.UTF_8));
      return;
    }
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(zip)) {
      addToZip(out, dir, "");
    }
    send(exchange, 200, "application/zip", zip.toByteArray());
  }

  private static void addToZip(ZipOutputStream out, File dir, String prefix) throws IOException {
    File[] files = dir.listFiles();
    for (File file : files == null ? new File[0] : files) {
      if (file.isDirectory()) {
        addToZip(out, file, prefix + file.getName() + "/");
      } else {
        out.putNextEntry(new ZipEntry(prefix + file.getName()));
        out.write(Files.readAllBytes(file.toPath()));
        out.closeEntry();
      }
    }
  }

  private static void errorReport(HttpExchange exchange) throws IOException {
    if (!"POST".equals(exchange.getRequestMethod())) {
      send(exchange, 405, "text/plain", new byte[0]);
      return;
    }
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    errorReports.add(body);
    System.out.println("error report received " + body);
    send(exchange, 201, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}

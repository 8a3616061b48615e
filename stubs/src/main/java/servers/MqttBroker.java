// Not a stand-in: starts Debian's mosquitto, the real MQTT broker of live data, on this machine
// when none listens at the address that the service's data names, and publishes live updates to
// it as the data's owner does.
package servers;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public final class MqttBroker {
  private static Process broker;
  private static boolean hooked;

  private MqttBroker() {
  }

  /** The broker's address, as the live data of the solution "demo" names it. */
  private static URI address() throws IOException {
    File data = new File(System.getProperty("stubs.data"), "indoor/demo/livedata.json");
    return URI.create(JsonParser.parseString(Files.readString(data.toPath())).getAsJsonObject().get("broker").getAsString());
  }

  private static boolean listening(URI address) {
    try (Socket socket = new Socket(address.getHost(), address.getPort())) {
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Starts mosquitto on the address's port, on loopback only, unless a broker listens there, and
   * waits until it listens; the one it starts stops with this process at the latest.
   */
  public static synchronized void start() throws Exception {
    URI address = address();
    if (listening(address)) return;
    broker = new ProcessBuilder("mosquitto", "-p", String.valueOf(address.getPort()))
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    if (!hooked) {
      Runtime.getRuntime().addShutdownHook(new Thread(MqttBroker::stop));
      hooked = true;
    }
    for (int i = 0; i < 100 && !listening(address); i++) {
      Thread.sleep(50);
    }
  }

  /** Stops the broker that start() started, if it runs; a broker of another process stays. */
  public static synchronized void stop() {
    if (broker == null) return;
    broker.destroy();
    try {
      broker.waitFor();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    broker = null;
  }

  /**
   * Publishes a live update (its JSON) on its topic "{dataSetId}/{buildingId}/{floorId}/{id}/{domainType}",
   * with QoS 1.
   */
  public static void publish(String update) throws Exception {
    JsonObject json = JsonParser.parseString(update).getAsJsonObject();
    String topic = json.get("dataSetId").getAsString() + "/" + json.get("buildingId").getAsString() + "/"
        + json.get("floorId").getAsString() + "/" + json.get("id").getAsString() + "/" + json.get("domainType").getAsString();
    MqttClient client = new MqttClient(address().toString(), MqttClient.generateClientId(), new MemoryPersistence());
    client.connect();
    client.publish(topic, update.getBytes(StandardCharsets.UTF_8), 1, false);
    client.disconnect();
    client.close();
  }
}

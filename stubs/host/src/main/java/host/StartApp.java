// The start host: starts the stand-in servers, then the app under Robolectric (the Application and
// the launcher activity of the manifest, with the stand-in device location as the plan SDK's
// global provider), then runs the JSON script named by -Dscript with ScriptRunner.
package host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import com.lannelio.fplan.api.locationProvider.LanneLioGlobalLocationProvider;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import servers.StandInServers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewShadow.class)
public class StartApp {
  public static void main(String[] args) throws Exception {
    StandInServers.start();
    Result result = JUnitCore.runClasses(StartApp.class);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void start() throws Exception {
    DeviceLocationProvider device = new DeviceLocationProvider();
    LanneLioGlobalLocationProvider.INSTANCE.setSharedProvider(device);
    Application application = RuntimeEnvironment.getApplication();
    Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
    Class<? extends Activity> launcher =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    ActivityController<? extends Activity> activity = Robolectric.buildActivity(launcher, launch).setup();
    System.out.println("started " + application.getClass().getName() + " and " + launcher.getName());
    String script = System.getProperty("script");
    if (script != null && !script.isEmpty()) {
      byte[] json = Files.readAllBytes(Paths.get(script));
      new ScriptRunner(activity, device).run(new JSONArray(new String(json, StandardCharsets.UTF_8)));
    }
  }
}

// The start host: starts the app under Robolectric (the Application and the launcher activity of
// the manifest), then runs the JSON script named by -Dscript with ScriptRunner.
package host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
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

@RunWith(RobolectricTestRunner.class)
public class StartApp {
  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(StartApp.class);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void start() throws Exception {
    Application application = RuntimeEnvironment.getApplication();
    Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
    Class<? extends Activity> launcher =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
    System.out.println("started " + application.getClass().getName() + " and " + launcher.getName());
    String script = System.getProperty("script");
    if (script != null && !script.isEmpty()) {
      byte[] json = Files.readAllBytes(Paths.get(script));
      new ScriptRunner(activity).run(new JSONArray(new String(json, StandardCharsets.UTF_8)));
    }
  }
}

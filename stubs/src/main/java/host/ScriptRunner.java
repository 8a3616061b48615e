// The start host's script runner, in place of the app's JavaScript bundle (not in this repo): runs
// a JSON script of bridge calls against the modules and view managers that the app registered.
package host;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Steps, each a JSON object:
 * {"call": "Module.method", "args": [...]} calls a @ReactMethod; a trailing Promise is added;
 * {"view": "Manager", "tag": 1, "props": {...}} creates a view in the root view and sets props;
 * {"props": {...}, "tag": 1} sets props of a view made before;
 * {"wait": ms} lets that much time pass on the main looper's clock;
 * {"back": true} presses back.
 * Each promise that settles and each view event prints one line.
 */
public final class ScriptRunner {
  private static final long SETTLE_TIMEOUT_MS = 30_000;

  private final Activity activity;
  private final ReactInstanceManager instanceManager;
  private int pendingPromises;

  public ScriptRunner(Activity activity) {
    this.activity = activity;
    this.instanceManager =
        ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
  }

  public void run(JSONArray steps) throws Exception {
    for (int i = 0; i < steps.length(); i++) {
      JSONObject step = steps.getJSONObject(i);
      if (step.has("call")) {
        call(step.getString("call"), step.optJSONArray("args"));
      } else if (step.has("view")) {
        createView(step.getString("view"), step.getInt("tag"), step.optJSONObject("props"));
      } else if (step.has("props")) {
        setProps(step.getInt("tag"), step.getJSONObject("props"));
      } else if (step.has("wait")) {
        advance(step.getLong("wait"));
      } else if (step.has("back")) {
        activity.onBackPressed();
        System.out.println("back: activity finishing=" + activity.isFinishing());
      } else {
        throw new IllegalArgumentException("Unknown step: " + step);
      }
      settle();
    }
  }

  private void call(String target, JSONArray args) throws Exception {
    String moduleName = target.substring(0, target.lastIndexOf('.'));
    String methodName = target.substring(target.lastIndexOf('.') + 1);
    NativeModule module = instanceManager.getNativeModule(moduleName);
    if (module == null) throw new IllegalArgumentException("No native module " + moduleName);
    JSONArray given = args == null ? new JSONArray() : args;
    System.out.println("call " + target + given);
    for (Method method : module.getClass().getMethods()) {
      if (!method.getName().equals(methodName) || method.getAnnotation(ReactMethod.class) == null) continue;
      Class<?>[] types = method.getParameterTypes();
      Object[] values = new Object[types.length];
      for (int i = 0; i < types.length; i++) {
        values[i] = types[i] == Promise.class ? new PrintingPromise(target) : argument(given.opt(i), types[i]);
      }
      method.invoke(module, values);
      return;
    }
    throw new IllegalArgumentException("No @ReactMethod " + target);
  }

  @SuppressWarnings("unchecked")
  private void createView(String managerName, int tag, JSONObject props) throws JSONException {
    ViewManager manager = instanceManager.getViewManager(managerName);
    if (manager == null) throw new IllegalArgumentException("No view manager " + managerName);
    ThemedReactContext context = new ThemedReactContext(instanceManager.getCurrentReactContext(), activity);
    View view = manager.createView(tag, context);
    view.setTag(manager);
    instanceManager.getRootView().addView(view, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    System.out.println("view " + managerName + " tag " + tag);
    if (props != null) setProps(tag, props);
  }

  @SuppressWarnings("unchecked")
  private void setProps(int tag, JSONObject props) throws JSONException {
    View view = instanceManager.getRootView().findViewById(tag);
    if (view == null) throw new IllegalArgumentException("No view with tag " + tag);
    System.out.println("props " + tag + " " + props);
    ((ViewManager) view.getTag()).updateProperties(view, (JavaOnlyMap) readable(props));
  }

  /** Lets time pass on the main looper's clock, in small steps so that background work keeps up. */
  private void advance(long millis) throws InterruptedException {
    for (long passed = 0; passed < millis; passed += 50) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, millis - passed)));
      Thread.sleep(2);
    }
  }

  /** Runs the main looper until every promise made so far has settled. */
  private void settle() throws InterruptedException {
    long end = System.currentTimeMillis() + SETTLE_TIMEOUT_MS;
    ShadowLooper.idleMainLooper();
    while (pendingPromises > 0 && System.currentTimeMillis() < end) {
      Thread.sleep(10);
      ShadowLooper.idleMainLooper();
    }
  }

  private static Object argument(Object json, Class<?> type) throws JSONException {
    if (json == null || json == JSONObject.NULL) return null;
    if (type == int.class || type == Integer.class) return ((Number) json).intValue();
    if (type == double.class || type == Double.class) return ((Number) json).doubleValue();
    return json instanceof JSONObject || json instanceof JSONArray ? readable(json) : json;
  }

  /** JSON objects and arrays become ReadableMap and ReadableArray, as JavaScript values do. */
  private static Object readable(Object json) throws JSONException {
    if (json instanceof JSONObject) {
      JavaOnlyMap map = new JavaOnlyMap();
      JSONObject object = (JSONObject) json;
      for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        Object value = readable(object.get(key));
        if (value == null) map.putNull(key);
        else if (value instanceof Boolean) map.putBoolean(key, (Boolean) value);
        else if (value instanceof Number) map.putDouble(key, ((Number) value).doubleValue());
        else if (value instanceof String) map.putString(key, (String) value);
        else if (value instanceof JavaOnlyMap) map.putMap(key, (JavaOnlyMap) value);
        else map.putArray(key, (JavaOnlyArray) value);
      }
      return map;
    }
    if (json instanceof JSONArray) {
      JavaOnlyArray array = new JavaOnlyArray();
      JSONArray items = (JSONArray) json;
      for (int i = 0; i < items.length(); i++) {
        Object item = readable(items.get(i));
        array.pushValue(item instanceof Number ? (Object) ((Number) item).doubleValue() : item);
      }
      return array;
    }
    return json == JSONObject.NULL ? null : json;
  }

  private final class PrintingPromise implements Promise {
    private final String target;
    private boolean settled;

    PrintingPromise(String target) {
      this.target = target;
      pendingPromises++;
    }

    private void settled(String line) {
      if (settled) throw new IllegalStateException(target + ": promise settled twice");
      settled = true;
      pendingPromises--;
      System.out.println(line);
    }

    @Override
    public void resolve(Object value) {
      settled("resolve " + target + " " + (value instanceof String ? JSONObject.quote((String) value) : value));
    }

    @Override
    public void reject(String code, String message) {
      settled("reject " + target + " " + code + " " + message);
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
      reject(code, message);
    }
  }
}

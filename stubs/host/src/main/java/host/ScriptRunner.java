// The start host's script runner, in place of the app's JavaScript bundle (not in this repo): runs
// a JSON script of bridge calls against the modules and view managers that the app registered,
// and plays the plan page's part where a step says so.
package host;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Steps, each a JSON object:
 * {"call": "Module.method", "args": [...], "as": "name"} calls a @ReactMethod; a trailing Promise
 *   is added, and "as" keeps what it resolves with, for later args and props written "$name";
 * {"view": "Manager", "tag": 1, "props": {...}} creates a view in the root view and sets props;
 * {"tag": 1, "props": {...}} sets props of a view made before;
 * {"pageLoaded": 1} the WebView in view 1 loads its page: its client may serve it, then it finishes;
 * {"post": "interface.method", "tag": 1, "message": ...} the page calls a JavaScript interface of
 *   the WebView in view 1 with the message (JSON is sent as its text);
 * {"reply": "text", "value": ...} the page answers the latest unanswered script that holds the
 *   text: through the script's callback, or, for a script with a query id, through LanneLioJsBridge;
 * {"position": {"x": 1, "y": 2, "z": 0}} / {"positionError": "text"} the device's positioning;
 * {"emailApp": "package", "label": "Name"} installs an e-mail app on the device;
 * {"returnToApp": true} the user leaves the app and comes back to it;
 * {"wait": ms} lets that much time pass on the main looper's clock;
 * {"back": true} presses back.
 * Each promise that settles, each view event, each activity started and each warning or error
 * logged prints one line.
 */
public final class ScriptRunner {
  private static final long SETTLE_MS = 150;
  private static final long QUIET_MS = 1_000;
  private static final Pattern QUERY_ID = Pattern.compile("queryId: \"([0-9a-f-]{36})\"");

  private final ActivityController<? extends Activity> controller;
  private final Activity activity;
  private final DeviceLocationProvider device;
  private final ReactInstanceManager instanceManager;
  private final Map<String, Object> kept = new HashMap<>();
  private int pendingPromises;
  private long lastSettled;
  private int logsShown;

  public ScriptRunner(ActivityController<? extends Activity> controller, DeviceLocationProvider device) {
    this.controller = controller;
    this.activity = controller.get();
    this.device = device;
    this.instanceManager =
        ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
  }

  public void run(JSONArray steps) throws Exception {
    for (int i = 0; i < steps.length(); i++) {
      JSONObject step = (JSONObject) substitute(steps.getJSONObject(i));
      if (step.has("call")) {
        call(step.getString("call"), step.optJSONArray("args"), step.optString("as", null));
      } else if (step.has("view")) {
        createView(step.getString("view"), step.getInt("tag"), step.optJSONObject("props"));
      } else if (step.has("props")) {
        setProps(step.getInt("tag"), step.getJSONObject("props"));
      } else if (step.has("pageLoaded")) {
        pageLoaded(webView(step.getInt("pageLoaded")));
      } else if (step.has("post")) {
        post(webView(step.getInt("tag")), step.getString("post"), text(step.get("message")));
      } else if (step.has("reply")) {
        reply(step.getString("reply"), text(step.get("value")));
      } else if (step.has("position")) {
        device.measure(step.getJSONObject("position"));
      } else if (step.has("positionError")) {
        device.fail(step.getString("positionError"));
      } else if (step.has("emailApp")) {
        installEmailApp(step.getString("emailApp"), step.getString("label"));
      } else if (step.has("returnToApp")) {
        System.out.println("the user leaves the app and comes back");
        controller.pause().stop().restart().start().resume();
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

  private void call(String target, JSONArray args, String keepAs) throws Exception {
    String moduleName = target.substring(0, target.lastIndexOf('.'));
    String methodName = target.substring(target.lastIndexOf('.') + 1);
    NativeModule module = instanceManager.getNativeModule(moduleName);
    if (module == null) throw new IllegalArgumentException("No native module " + moduleName);
    JSONArray given = args == null ? new JSONArray() : args;
    System.out.println("call " + target + given);
    for (Method method : module.getClass().getMethods()) {
      if (!method.getName().equals(methodName) || !isReactMethod(method)) continue;
      Class<?>[] types = method.getParameterTypes();
      Object[] values = new Object[types.length];
      for (int i = 0; i < types.length; i++) {
        values[i] = types[i] == Promise.class ? new PrintingPromise(target, keepAs) : argument(given.opt(i), types[i]);
      }
      method.invoke(module, values);
      return;
    }
    throw new IllegalArgumentException("No @ReactMethod " + target);
  }

  /** A @ReactMethod, or the implementation of one that a module's spec declares. */
  private static boolean isReactMethod(Method method) {
    for (Class<?> type = method.getDeclaringClass(); type != null; type = type.getSuperclass()) {
      try {
        if (type.getDeclaredMethod(method.getName(), method.getParameterTypes()).getAnnotation(ReactMethod.class) != null) {
          return true;
        }
      } catch (NoSuchMethodException e) {
        // not declared at this level
      }
    }
    return false;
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

  private WebView webView(int tag) {
    View view = instanceManager.getRootView().findViewById(tag);
    WebView webView = view == null ? null : findWebView(view);
    if (webView == null) throw new IllegalArgumentException("No WebView in the view with tag " + tag);
    return webView;
  }

  private static WebView findWebView(View view) {
    if (view instanceof WebView) return (WebView) view;
    if (!(view instanceof ViewGroup)) return null;
    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      WebView found = findWebView(((ViewGroup) view).getChildAt(i));
      if (found != null) return found;
    }
    return null;
  }

  /** The page loads: its client may serve it itself (an offline plan), then the load finishes. */
  private void pageLoaded(WebView webView) throws Exception {
    String url = shadowOf(webView).getLastLoadedUrl();
    WebViewClient client = shadowOf(webView).getWebViewClient();
    WebResourceResponse served = client.shouldInterceptRequest(webView, mainFrameRequest(url));
    if (served == null) {
      System.out.println("webview page " + url + " from the network");
    } else {
      int size = served.getData() == null ? 0 : served.getData().readAllBytes().length;
      System.out.println("webview page " + url + " served by the app: " + served.getMimeType() + ", " + size + " bytes");
    }
    client.onPageStarted(webView, url, null);
    shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
    client.onPageFinished(webView, url);
  }

  private static WebResourceRequest mainFrameRequest(String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  private static void post(WebView webView, String target, String message) throws Exception {
    String name = target.substring(0, target.indexOf('.'));
    Object jsInterface = shadowOf(webView).getJavascriptInterface(name);
    if (jsInterface == null) throw new IllegalArgumentException("No JavaScript interface " + name);
    System.out.println("page " + target + " " + message);
    jsInterface.getClass().getMethod(target.substring(target.indexOf('.') + 1), String.class).invoke(jsInterface, message);
  }

  private static void reply(String text, String value) throws Exception {
    List<WebViewShadow.Evaluation> unanswered = WebViewShadow.unanswered;
    for (int i = unanswered.size() - 1; i >= 0; i--) {
      WebViewShadow.Evaluation evaluation = unanswered.get(i);
      if (!evaluation.script.contains(text)) continue;
      Matcher queryId = QUERY_ID.matcher(evaluation.script);
      if (evaluation.callback != null) {
        unanswered.remove(i);
        System.out.println("page answers " + text + " " + value);
        evaluation.callback.onReceiveValue(value);
        return;
      } else if (queryId.find()) {
        unanswered.remove(i);
        JSONObject message = new JSONObject().put("queryId", queryId.group(1)).put("payload", value);
        post(evaluation.webView, "LanneLioJsBridge.postMessage", message.toString());
        return;
      }
    }
    throw new IllegalArgumentException("No unanswered script holds " + text);
  }

  /** An app with an activity that opens from the launcher and composes mailto: links. */
  private void installEmailApp(String packageName, String label) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = packageName;
    info.applicationInfo.nonLocalizedLabel = label;
    ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
    packageManager.installPackage(info);
    ComponentName component = new ComponentName(packageName, packageName + ".MailActivity");
    packageManager.addActivityIfNotPresent(component);
    IntentFilter compose = new IntentFilter(Intent.ACTION_SENDTO);
    compose.addDataScheme("mailto");
    compose.addCategory(Intent.CATEGORY_DEFAULT);
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    try {
      packageManager.addIntentFilterForActivity(component, compose);
      packageManager.addIntentFilterForActivity(component, launcher);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    System.out.println("installed e-mail app " + packageName + " (" + label + ")");
  }

  private void printStartedActivities() {
    Intent started;
    while ((started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null) {
      System.out.println("started " + describe(started));
    }
  }

  private static String describe(Intent intent) {
    if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
      StringBuilder choices = new StringBuilder(describe(intent.getParcelableExtra(Intent.EXTRA_INTENT)));
      Object[] more = intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
      for (Object other : more == null ? new Object[0] : more) choices.append(" | ").append(describe((Intent) other));
      return "a chooser of: " + choices;
    }
    String target = intent.getComponent() != null ? intent.getComponent().flattenToShortString() : intent.getPackage();
    return intent.getAction() + (intent.getData() == null ? "" : " " + intent.getData()) + (target == null ? "" : " in " + target);
  }

  /** Lets time pass on the main looper's clock, in small steps so that background work keeps up. */
  private void advance(long millis) throws InterruptedException {
    for (long passed = 0; passed < millis; passed += 50) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, millis - passed)));
      Thread.sleep(5);
      printLogs();
    }
  }

  /**
   * Runs the main looper for a moment, so that work the step started on other threads comes back,
   * and then until every promise made so far has settled, or none has for a while (a promise may
   * wait on the page, which answers in a later step).
   */
  private void settle() throws InterruptedException {
    long start = System.currentTimeMillis();
    lastSettled = start;
    while (true) {
      ShadowLooper.idleMainLooper();
      printLogs();
      printStartedActivities();
      long now = System.currentTimeMillis();
      if (now - start > SETTLE_MS && (pendingPromises == 0 || now - lastSettled > QUIET_MS)) return;
      Thread.sleep(10);
    }
  }

  private void printLogs() {
    List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
    for (; logsShown < logs.size(); logsShown++) {
      ShadowLog.LogItem item = logs.get(logsShown);
      if (item.type < Log.WARN) continue;
      String level = item.type == Log.WARN ? "W" : "E";
      System.out.println("log " + level + "/" + item.tag + ": " + item.msg + (item.throwable == null ? "" : " (" + item.throwable + ")"));
    }
  }

  private Object substitute(Object json) throws JSONException {
    if (json instanceof String && ((String) json).startsWith("$") && kept.containsKey(((String) json).substring(1))) {
      return kept.get(((String) json).substring(1));
    }
    if (json instanceof JSONObject) {
      JSONObject copy = new JSONObject();
      for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
        String key = keys.next();
        copy.put(key, substitute(((JSONObject) json).get(key)));
      }
      return copy;
    }
    if (json instanceof JSONArray) {
      JSONArray copy = new JSONArray();
      for (int i = 0; i < ((JSONArray) json).length(); i++) copy.put(substitute(((JSONArray) json).get(i)));
      return copy;
    }
    return json;
  }

  private static String text(Object json) {
    return json instanceof String ? (String) json : json.toString();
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
    private final String keepAs;
    private boolean settled;

    PrintingPromise(String target, String keepAs) {
      this.target = target;
      this.keepAs = keepAs;
      pendingPromises++;
    }

    private void settled(String line) {
      if (settled) throw new IllegalStateException(target + ": promise settled twice");
      settled = true;
      pendingPromises--;
      lastSettled = System.currentTimeMillis();
      System.out.println(line);
    }

    @Override
    public void resolve(Object value) {
      try {
        if (keepAs != null) {
          kept.put(keepAs, value instanceof String ? value : new JSONTokener(String.valueOf(value)).nextValue());
        }
      } catch (JSONException e) {
        throw new IllegalArgumentException(e);
      }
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

// Stand-in for the device's web engine: Robolectric's WebView shows no page, so this shadow prints
// each page and script that the app hands the WebView and keeps each script until the script
// runner answers it as the plan page would.
package host;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebViewShadow extends ShadowWebView {
  private static final Pattern COMMAND = Pattern.compile("^___fp\\.ready\\.then\\(\\(\\) => \\{ try \\{ (.*?) \\} catch \\(error\\).*");

  /** A script that the app evaluated and the page has not answered yet. */
  static final class Evaluation {
    final WebView webView;
    final String script;
    final ValueCallback<String> callback;

    Evaluation(WebView webView, String script, ValueCallback<String> callback) {
      this.webView = webView;
      this.script = script;
      this.callback = callback;
    }
  }

  static final List<Evaluation> unanswered = new ArrayList<>();

  @RealObject private WebView realWebView;

  @Implementation
  @Override
  protected void loadUrl(String url) {
    super.loadUrl(url);
    System.out.println("webview load " + url);
  }

  @Implementation
  @Override
  protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
    super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    System.out.println("webview load " + mimeType + " data (" + data.length() + " characters)");
  }

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    String oneLine = script.replaceAll("\\s+", " ").trim();
    Matcher command = COMMAND.matcher(oneLine);
    String shown = command.matches() ? command.group(1) : oneLine;
    System.out.println("webview js " + (shown.length() > 160 ? shown.substring(0, 160) + " …" : shown));
    unanswered.add(new Evaluation(realWebView, script, callback));
  }
}

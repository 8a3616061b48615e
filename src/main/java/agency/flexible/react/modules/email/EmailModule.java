/*
 * Bridges JavaScript calls to the device's e-mail apps. compose builds a mailto: link and sends it
 * with ACTION_SENDTO, open launches an app's main screen, and getEmailClients lists the candidates
 * by label and package. All three find their candidates through emailApps, which asks the package
 * manager for activities that handle an empty mailto: link and filters them by text. Launches go
 * through start from the application context, and open may hand the settling of its promise to
 * resolveOnReturn, a one-shot lifecycle listener.
 */
package agency.flexible.react.modules.email;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The "Email" module. A filter picks the installed e-mail apps (those that handle mailto: links)
 * whose package name or label contains it, ignoring case; an empty filter picks them all. Each
 * call settles its promise once, on every path.
 */
public class EmailModule extends NativeEmailSpec {
    /**
     * Error codes that JavaScript sees: NO_EMAIL_APP when the filter leaves no candidate, and
     * EMAIL_ERROR, with the exception's message, for anything thrown.
     */
    private static final String NO_EMAIL_APP = "NO_EMAIL_APP";
    private static final String EMAIL_ERROR = "EMAIL_ERROR";

    private final ReactApplicationContext reactContext;

    public EmailModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public void compose(String to, String cc, String bcc, String subject, String body, String params, Promise promise) {
        // An empty filter matches every mailto: handler, so compose fails with NO_EMAIL_APP only
        // when none is installed.
        composeWith("", to, cc, bcc, subject, body, params, promise);
    }

    @Override
    public void composeWith(String filter, String to, String cc, String bcc, String subject, String body, String params,
                            Promise promise) {
        try {
            List<ResolveInfo> apps = emailApps(filter);
            if (apps.isEmpty()) {
                promise.reject(NO_EMAIL_APP, "No e-mail app matches \"" + filter + "\"");
                return;
            }
            Intent intent = new Intent(Intent.ACTION_SENDTO, mailto(to, cc, bcc, subject, body, params));
            // Only a single match pins the intent to its package; with several matches, the system
            // resolves the mailto: intent itself.
            if (apps.size() == 1) {
                intent.setPackage(apps.get(0).activityInfo.packageName);
            }
            start(intent);
            // Resolves as soon as the activity is started, not when any message is sent.
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject(EMAIL_ERROR, e.getMessage(), e);
        }
    }

    @Override
    public void getEmailClients(Promise promise) {
        try {
            // No matches yield an empty array, which resolves rather than rejects.
            WritableArray clients = Arguments.createArray();
            PackageManager packageManager = reactContext.getPackageManager();
            for (ResolveInfo app : emailApps("")) {
                WritableMap client = Arguments.createMap();
                client.putString("title", app.loadLabel(packageManager).toString());
                client.putString("packageName", app.activityInfo.packageName);
                clients.pushMap(client);
            }
            promise.resolve(clients);
        } catch (Exception e) {
            promise.reject(EMAIL_ERROR, e.getMessage(), e);
        }
    }

    /**
     * Opens the e-mail app that the filter picks, or a chooser of them when it picks several. With
     * expectResponse the promise waits until the user comes back to this app.
     */
    @Override
    public void open(String filter, boolean expectResponse, Promise promise) {
        try {
            List<Intent> launches = new ArrayList<>();
            for (ResolveInfo app : emailApps(filter)) {
                // Apps without a launcher entry get a null launch intent and are skipped, so apps
                // can match and the call can still end in NO_EMAIL_APP.
                Intent launch = reactContext.getPackageManager().getLaunchIntentForPackage(app.activityInfo.packageName);
                if (launch != null) {
                    launches.add(launch);
                }
            }
            if (launches.isEmpty()) {
                promise.reject(NO_EMAIL_APP, "No e-mail app matches \"" + filter + "\"");
                return;
            }
            // The first launch becomes the chooser's target and the rest its initial intents; for
            // example, three launchable apps give a chooser over one target plus two extras.
            Intent intent = launches.remove(0);
            if (!launches.isEmpty()) {
                intent = Intent.createChooser(intent, null)
                        .putExtra(Intent.EXTRA_INITIAL_INTENTS, launches.toArray(new Intent[0]));
            }
            // The listener is registered before the launch, so the return to this app cannot
            // happen before it exists; the promise then settles on resume instead of below.
            if (expectResponse) {
                resolveOnReturn(promise);
            }
            start(intent);
            if (!expectResponse) {
                promise.resolve(true);
            }
        } catch (Exception e) {
            promise.reject(EMAIL_ERROR, e.getMessage(), e);
        }
    }

    @Override
    public void openWith(String filter, Promise promise) {
        open(filter, false, promise);
    }

    private List<ResolveInfo> emailApps(String filter) {
        PackageManager packageManager = reactContext.getPackageManager();
        // Locale.ROOT keeps case folding independent of the device language. A null filter acts as
        // empty, and the empty string is contained in every name.
        String wanted = filter == null ? "" : filter.toLowerCase(Locale.ROOT);
        List<ResolveInfo> apps = new ArrayList<>();
        for (ResolveInfo app : packageManager.queryIntentActivities(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), 0)) {
            // Package name and label are joined with a space, so the filter MAIL matches both
            // com.example.mail and a label of Mail.
            String name = app.activityInfo.packageName + " " + app.loadLabel(packageManager);
            if (name.toLowerCase(Locale.ROOT).contains(wanted)) {
                apps.add(app);
            }
        }
        return apps;
    }

    /** A mailto: link with the given fields; params, already encoded, are added to its query. */
    private static Uri mailto(String to, String cc, String bcc, String subject, String body, String params) {
        List<String> query = new ArrayList<>();
        addField(query, "cc", cc);
        addField(query, "bcc", bcc);
        addField(query, "subject", subject);
        addField(query, "body", body);
        if (!TextUtils.isEmpty(params)) {
            query.add(params);
        }
        String recipients = TextUtils.isEmpty(to) ? "" : Uri.encode(to, ",@");
        return Uri.parse("mailto:" + recipients + (query.isEmpty() ? "" : "?" + TextUtils.join("&", query)));
    }

    private static void addField(List<String> query, String name, String value) {
        if (!TextUtils.isEmpty(value)) {
            query.add(name + "=" + Uri.encode(value, ",@"));
        }
    }

    private void start(Intent intent) {
        // Starting an activity from a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK, and reactContext is such a context.
        reactContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Resolves the promise when one of this app's activities is resumed next. */
    private void resolveOnReturn(Promise promise) {
        Application application = (Application) reactContext.getApplicationContext();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Unregisters first so the listener fires only once; a resume of any activity of
                // this app counts, not only the one that made the launch.
                application.unregisterActivityLifecycleCallbacks(this);
                promise.resolve(true);
            }

            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }
}

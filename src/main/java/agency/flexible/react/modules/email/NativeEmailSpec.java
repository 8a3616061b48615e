/*
 * Declares the contract that React Native exposes to JavaScript as the email module. A concrete
 * subclass must implement every abstract @ReactMethod, and each one reports its outcome
 * asynchronously through the Promise passed as its last argument.
 */
package agency.flexible.react.modules.email;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeEmailSpec extends ReactContextBaseJavaModule implements TurboModule {
    public static final String NAME = "Email";

    public NativeEmailSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    @Nonnull
    public String getName() {
        // This returns the literal rather than NAME, so the two must be kept equal or code that
        // looks the module up by NAME will not find it.
        return "Email";
    }

    @ReactMethod
    public abstract void compose(
        String to,
        String cc,
        String bcc,
        String subject,
        String body,
        String params,
        Promise promise
    );

    /**
     * Same arguments as compose, with a leading filter string.
     */
    @ReactMethod
    public abstract void composeWith(
        String filter,
        String to,
        String cc,
        String bcc,
        String subject,
        String body,
        String params,
        Promise promise
    );

    @ReactMethod
    public abstract void getEmailClients(Promise promise);

    @ReactMethod
    public abstract void open(String filter, boolean expectResponse, Promise promise);

    @ReactMethod
    public abstract void openWith(String filter, Promise promise);
}

// Stand-in for React Native's ReactInstanceManager: makes the context, the native modules and the
// view managers of the packages, and keeps them by their JS names. No JS engine runs here.
package com.facebook.react;

import android.app.Application;
import android.view.ViewGroup;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;

public class ReactInstanceManager {
  private final Application application;
  private final List<ReactPackage> packages;
  private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
  private final Map<String, ViewManager> viewManagers = new LinkedHashMap<>();
  private @Nullable ReactApplicationContext currentReactContext;
  private @Nullable ViewGroup rootView;

  ReactInstanceManager(Application application, List<ReactPackage> packages) {
    this.application = application;
    this.packages = packages;
  }

  /** Starts the app's JS component in the given root view; the modules are made once. */
  public void startReactApplication(ViewGroup rootView, String moduleName) {
    this.rootView = rootView;
    // Context and modules are made synchronously here, where React Native builds them on a
    // background thread.
    if (currentReactContext != null) return;
    ReactApplicationContext context = new ReactApplicationContext(application);
    for (ReactPackage reactPackage : packages) {
      for (NativeModule module : reactPackage.createNativeModules(context)) {
        // A same-named later module silently replaces the earlier one, where React Native throws
        // unless overriding is allowed.
        nativeModules.put(module.getName(), module);
      }
      for (ViewManager manager : reactPackage.createViewManagers(context)) {
        viewManagers.put(manager.getName(), manager);
      }
    }
    currentReactContext = context;
    for (NativeModule module : nativeModules.values()) {
      module.initialize();
    }
  }

  public @Nullable ReactApplicationContext getCurrentReactContext() {
    return currentReactContext;
  }

  public @Nullable ViewGroup getRootView() {
    return rootView;
  }

  public @Nullable NativeModule getNativeModule(String name) {
    return nativeModules.get(name);
  }

  public @Nullable ViewManager getViewManager(String name) {
    return viewManagers.get(name);
  }
}

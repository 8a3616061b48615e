// Stand-in for React Native's ReactNativeHost: lists the app's packages and keeps the one
// ReactInstanceManager made from them.
package com.facebook.react;

import android.app.Application;
import java.util.List;

public abstract class ReactNativeHost {
  private final Application application;
  private ReactInstanceManager reactInstanceManager;

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  protected abstract List<ReactPackage> getPackages();

  public abstract boolean getUseDeveloperSupport();

  public ReactInstanceManager getReactInstanceManager() {
    if (reactInstanceManager == null) {
      // Unlike React Native's host, this ignores getUseDeveloperSupport when making the manager.
      reactInstanceManager = new ReactInstanceManager(application, getPackages());
    }
    return reactInstanceManager;
  }
}

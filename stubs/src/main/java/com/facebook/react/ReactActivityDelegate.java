// Stand-in for React Native's ReactActivityDelegate: starts the main component in a root view.
package com.facebook.react;

import android.os.Bundle;
import android.widget.FrameLayout;
import javax.annotation.Nullable;

public class ReactActivityDelegate {
  private final @Nullable ReactActivity activity;
  private final @Nullable String mainComponentName;

  public ReactActivityDelegate(@Nullable ReactActivity activity, @Nullable String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public @Nullable String getMainComponentName() {
    return mainComponentName;
  }

  protected ReactNativeHost getReactNativeHost() {
    return ((ReactApplication) activity.getApplication()).getReactNativeHost();
  }

  /**
   * Starts even with a null component name, which React Native's delegate skips, in a plain
   * FrameLayout, not a ReactRootView.
   */
  public void onCreate(@Nullable Bundle savedInstanceState) {
    FrameLayout rootView = new FrameLayout(activity);
    getReactNativeHost().getReactInstanceManager().startReactApplication(rootView, getMainComponentName());
    activity.setContentView(rootView);
  }

  /**
   * The back press goes to JavaScript first; no JS bundle runs here to handle it, so it comes
   * back to the activity's default, as it does in React Native when JS leaves it unhandled.
   */
  public boolean onBackPressed() {
    activity.invokeDefaultOnBackPressed();
    return true;
  }
}

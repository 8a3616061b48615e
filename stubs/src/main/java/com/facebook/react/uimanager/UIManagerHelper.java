// Stand-in for React Native's UIManagerHelper: finds the event dispatcher of a view.
package com.facebook.react.uimanager;

import android.content.Context;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.events.EventDispatcher;
import javax.annotation.Nullable;

public class UIManagerHelper {
  private static final EventDispatcher EVENT_DISPATCHER = new EventDispatcher();

  /** Views of the bridge (not Fabric) belong to no surface, which React Native marks as -1. */
  public static int getSurfaceId(Context context) {
    return -1;
  }

  /**
   * Returns one shared dispatcher for every tag; React Native may return null.
   */
  public static @Nullable EventDispatcher getEventDispatcherForReactTag(ReactContext context, int reactTag) {
    return EVENT_DISPATCHER;
  }
}

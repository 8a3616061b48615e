// Stand-in for React Native's Event: one event of a native view, sent to its JS component.
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.WritableMap;
import javax.annotation.Nullable;

public abstract class Event<T extends Event> {
  private final int surfaceId;
  private final int viewTag;

  protected Event(int surfaceId, int viewTag) {
    this.surfaceId = surfaceId;
    this.viewTag = viewTag;
  }

  public final int getSurfaceId() {
    return surfaceId;
  }

  public final int getViewTag() {
    return viewTag;
  }

  public abstract String getEventName();

  protected @Nullable WritableMap getEventData() {
    return null;
  }

  public short getCoalescingKey() {
    return 0;
  }
}

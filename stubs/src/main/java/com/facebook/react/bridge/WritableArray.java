// Stand-in for React Native's WritableArray: an array that native code builds for JavaScript.
package com.facebook.react.bridge;

import javax.annotation.Nullable;

/**
 * Lacks pushDouble, pushBoolean, pushArray, pushNull.
 */
public interface WritableArray extends ReadableArray {
  void pushInt(int value);

  void pushString(@Nullable String value);

  void pushMap(@Nullable ReadableMap map);
}

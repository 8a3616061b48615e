// Stand-in for React Native's WritableMap: an object that native code builds for JavaScript.
package com.facebook.react.bridge;

import javax.annotation.Nullable;

/**
 * Lacks React Native's putNull and merge.
 */
public interface WritableMap extends ReadableMap {
  void putBoolean(String key, boolean value);

  void putDouble(String key, double value);

  void putInt(String key, int value);

  void putString(String key, @Nullable String value);

  void putMap(String key, @Nullable ReadableMap value);

  void putArray(String key, @Nullable ReadableArray value);
}

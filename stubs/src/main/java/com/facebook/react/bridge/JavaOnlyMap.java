// Stand-in for React Native's JavaOnlyMap: a ReadableMap / WritableMap kept in a Java map.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import javax.annotation.Nullable;

public class JavaOnlyMap implements WritableMap {
  /**
   * Keys keep insertion order through iteration and toHashMap; React Native's JavaOnlyMap uses a
   * plain HashMap, so its order is unspecified.
   */
  private final LinkedHashMap<String, Object> backingMap = new LinkedHashMap<>();

  @Override
  public boolean hasKey(String name) {
    return backingMap.containsKey(name);
  }

  @Override
  public boolean isNull(String name) {
    return backingMap.get(name) == null;
  }

  @Override
  public boolean getBoolean(String name) {
    return (Boolean) backingMap.get(name);
  }

  @Override
  public double getDouble(String name) {
    return ((Number) backingMap.get(name)).doubleValue();
  }

  @Override
  public int getInt(String name) {
    return ((Number) backingMap.get(name)).intValue();
  }

  @Override
  public @Nullable String getString(String name) {
    return (String) backingMap.get(name);
  }

  @Override
  public @Nullable ReadableMap getMap(String name) {
    return (ReadableMap) backingMap.get(name);
  }

  @Override
  public ReadableType getType(String name) {
    return JavaOnlyArray.typeOf(backingMap.get(name));
  }

  @Override
  public ReadableMapKeySetIterator keySetIterator() {
    Iterator<String> keys = backingMap.keySet().iterator();
    return new ReadableMapKeySetIterator() {
      @Override
      public boolean hasNextKey() {
        return keys.hasNext();
      }

      @Override
      public String nextKey() {
        return keys.next();
      }
    };
  }

  @Override
  public String toString() {
    // JSON text here, where React Native's JavaOnlyMap prints its map's toString.
    return JavaOnlyArray.toJson(this).toString();
  }

  public HashMap<String, Object> toHashMap() {
    return new LinkedHashMap<>(backingMap);
  }

  @Override
  public void putBoolean(String key, boolean value) {
    backingMap.put(key, value);
  }

  @Override
  public void putDouble(String key, double value) {
    backingMap.put(key, value);
  }

  @Override
  public void putInt(String key, int value) {
    backingMap.put(key, value);
  }

  @Override
  public void putString(String key, @Nullable String value) {
    backingMap.put(key, value);
  }

  @Override
  public void putMap(String key, @Nullable ReadableMap value) {
    backingMap.put(key, value);
  }

  @Override
  public void putArray(String key, @Nullable ReadableArray value) {
    backingMap.put(key, value);
  }

  public void putNull(String key) {
    backingMap.put(key, null);
  }
}

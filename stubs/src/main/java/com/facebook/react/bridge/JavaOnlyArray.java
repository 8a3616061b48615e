// Stand-in for React Native's JavaOnlyArray: a ReadableArray / WritableArray kept in a Java list.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JavaOnlyArray implements WritableArray {
  private final List<Object> backingList = new ArrayList<>();

  static ReadableType typeOf(@Nullable Object value) {
    if (value == null) return ReadableType.Null;
    if (value instanceof Boolean) return ReadableType.Boolean;
    if (value instanceof Number) return ReadableType.Number;
    if (value instanceof String) return ReadableType.String;
    if (value instanceof ReadableMap) return ReadableType.Map;
    return ReadableType.Array;
  }

  /** The JSON form of a value held in a map or array, as JavaScript would receive it. */
  static Object toJson(@Nullable Object value) {
    try {
      if (value instanceof JavaOnlyMap) {
        JSONObject object = new JSONObject();
        for (Map.Entry<String, Object> entry : ((JavaOnlyMap) value).toHashMap().entrySet()) {
          object.put(entry.getKey(), toJson(entry.getValue()));
        }
        return object;
      }
      if (value instanceof JavaOnlyArray) {
        JSONArray array = new JSONArray();
        for (Object item : ((JavaOnlyArray) value).backingList) {
          array.put(toJson(item));
        }
        return array;
      }
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
    return value == null ? JSONObject.NULL : value;
  }

  @Override
  public String toString() {
    // Prints JSON, with strings quoted and null as null, where React Native's JavaOnlyArray prints
    // its list's toString.
    return toJson(this).toString();
  }

  @Override
  public int size() {
    return backingList.size();
  }

  @Override
  public @Nullable String getString(int index) {
    return (String) backingList.get(index);
  }

  @Override
  public @Nullable ReadableMap getMap(int index) {
    return (ReadableMap) backingList.get(index);
  }

  @Override
  public ReadableType getType(int index) {
    return typeOf(backingList.get(index));
  }

  public ArrayList<Object> toArrayList() {
    return new ArrayList<>(backingList);
  }

  @Override
  public void pushInt(int value) {
    backingList.add(value);
  }

  @Override
  public void pushString(@Nullable String value) {
    backingList.add(value);
  }

  @Override
  public void pushMap(@Nullable ReadableMap map) {
    backingList.add(map);
  }

  /** Adds any value that JavaScript may pass: null, Boolean, Number, String, map or array. */
  public void pushValue(@Nullable Object value) {
    backingList.add(value);
  }
}

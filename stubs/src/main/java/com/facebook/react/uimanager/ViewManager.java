// Stand-in for React Native's ViewManager: makes the native views of one JS component and sets
// their @ReactProp props.
package com.facebook.react.uimanager;

import android.view.View;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.uimanager.annotations.ReactProp;
import java.lang.reflect.Method;
import java.util.Map;
import javax.annotation.Nullable;

public abstract class ViewManager<T extends View, C> {
  public abstract String getName();

  protected abstract T createViewInstance(ThemedReactContext reactContext);

  /** Creates the view for the given React tag, which becomes its id. */
  public T createView(int reactTag, ThemedReactContext reactContext) {
    T view = createViewInstance(reactContext);
    view.setId(reactTag);
    return view;
  }

  /** Calls the @ReactProp setter of each prop given; a prop with no setter is ignored. */
  public void updateProperties(T view, ReadableMap props) {
    ReadableMapKeySetIterator keys = props.keySetIterator();
    while (keys.hasNextKey()) {
      String key = keys.nextKey();
      for (Method method : getClass().getMethods()) {
        ReactProp prop = method.getAnnotation(ReactProp.class);
        if (prop == null || !prop.name().equals(key)) continue;
        try {
          method.invoke(this, view, propValue(props, key, method.getParameterTypes()[1]));
        } catch (ReflectiveOperationException e) {
          throw new IllegalStateException("Can't set prop " + key + " of " + getName(), e);
        }
      }
    }
  }

  private static @Nullable Object propValue(ReadableMap props, String key, Class<?> type) {
    if (props.isNull(key)) return null;
    // Only String and map props are read; React Native's ViewManager also passes booleans,
    // numbers, arrays and Dynamic values to setters that take them.
    return type == String.class ? props.getString(key) : props.getMap(key);
  }

  public @Nullable Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    return null;
  }
}

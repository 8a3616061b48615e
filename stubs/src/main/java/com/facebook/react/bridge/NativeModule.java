// Stand-in for React Native's NativeModule: a module that the bridge finds by its JS name.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();

  void initialize();
}

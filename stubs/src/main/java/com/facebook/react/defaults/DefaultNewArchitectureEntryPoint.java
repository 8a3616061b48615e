// Stand-in for React Native's DefaultNewArchitectureEntryPoint: the stand-in has no Fabric
// renderer, so the new architecture is off.
package com.facebook.react.defaults;

public class DefaultNewArchitectureEntryPoint {
  public static final boolean fabricEnabled = false;
}

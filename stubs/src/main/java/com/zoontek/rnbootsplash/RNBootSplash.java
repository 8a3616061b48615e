// Stand-in for RNBootSplash: init applies the given boot splash theme to the activity.
package com.zoontek.rnbootsplash;

import android.app.Activity;

public class RNBootSplash {
  public static void init(Activity activity, int themeResId) {
    // Only sets the theme; the real RNBootSplash.init also shows the splash screen, which stays
    // until it is hidden from JavaScript.
    activity.setTheme(themeResId);
  }
}

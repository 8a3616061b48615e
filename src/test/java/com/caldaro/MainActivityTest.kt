package com.caldaro

import android.os.Build
import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.selroza.SelroZaModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

  @Test
  fun startRegistersThePackagesAndABridgeCallReachesTheModule() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val host = (RuntimeEnvironment.getApplication() as ReactApplication).reactNativeHost
    val module = host.reactInstanceManager.getNativeModule("LannelioViewManager") as SelroZaModule
    assertEquals("LannelioView", host.reactInstanceManager.getViewManager("LannelioView")?.name)
    assertEquals(R.style.BootTheme, shadowOf(activity).callGetThemeResId())

    var resolved: Any? = null
    module.getPreloadedPlansInfo(object : Promise {
      override fun resolve(value: Any?) { resolved = value }
      override fun reject(code: String, message: String?) = error("$code $message")
      override fun reject(code: String, message: String?, throwable: Throwable?) = error("$code $message")
    })
    assertEquals(0, (resolved as ReadableArray).size())
  }

  @Test
  fun backFinishesTheActivityFromAndroidS() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun backOnlyMovesTheRootActivityToTheBackUpToAndroidR() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      activity.onBackPressed()
      shadowOf(Looper.getMainLooper()).idle()
      assertFalse(activity.isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
  }
}

/*
 * Sets up the app's React Native host, giving it the SelroZa and e-mail packages, and turns
 * developer support on only for builds whose application info carries FLAG_DEBUGGABLE.
 */
package com.caldaro

import agency.flexible.react.modules.email.EmailPackage
import android.app.Application
import android.content.pm.ApplicationInfo
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.selroza.SelroZaPackage

class MainApplication : Application(), ReactApplication {

  /**
   * Built once per application object and returned by getReactNativeHost on every call.
   */
  private val reactNativeHost: ReactNativeHost =
      object : ReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(SelroZaPackage(), EmailPackage())

        override fun getUseDeveloperSupport(): Boolean =
            (this@MainApplication.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
      }

  override fun getReactNativeHost(): ReactNativeHost = reactNativeHost
}

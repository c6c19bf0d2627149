// Stand-in for React Native's ReactActivityDelegate (React Native's runtime can't run on the JVM).
// Its start makes one ReactApplicationContext, creates the native modules of every package that the
// application's ReactNativeHost lists and keeps them by name, as the bridge does.
package com.facebook.react

import android.os.Bundle
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

open class ReactActivityDelegate(
  private val activity: ReactActivity,
  val mainComponentName: String?,
) {

  private val modules = HashMap<String, NativeModule>()

  fun onCreate(savedInstanceState: Bundle?) {
    val context = ReactApplicationContext(activity.application)
    val host = (activity.application as ReactApplication).reactNativeHost
    for (reactPackage in host.getPackages()) {
      for (module in reactPackage.createNativeModules(context)) {
        modules[module.getName()] = module
      }
    }
  }

  /** The module that the JavaScript reaches under [name], or null when no package creates it. */
  fun getNativeModule(name: String): NativeModule? = modules[name]
}

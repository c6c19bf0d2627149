// Stand-in for React Native's ReactNativeHost (React Native's runtime can't run on the JVM): it only
// lists the packages whose native modules the app's delegate creates.
package com.facebook.react

import android.app.Application

abstract class ReactNativeHost protected constructor(val application: Application) {
  abstract fun getPackages(): List<ReactPackage>
}

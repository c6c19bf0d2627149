// Stand-in for React Native's NativeModule (React Native's runtime can't run on the JVM).
package com.facebook.react.bridge

interface NativeModule {
  /** The name that the JavaScript calls the module by. */
  fun getName(): String
}

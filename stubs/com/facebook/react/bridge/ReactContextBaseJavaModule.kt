// Stand-in for React Native's ReactContextBaseJavaModule (React Native's runtime can't run on the
// JVM).
package com.facebook.react.bridge

abstract class ReactContextBaseJavaModule(
  protected val reactApplicationContext: ReactApplicationContext,
) : NativeModule

// Stand-in for React Native's Arguments (React Native's runtime can't run on the JVM).
package com.facebook.react.bridge

object Arguments {
  fun createMap(): WritableMap = WritableMap()

  fun createArray(): WritableArray = WritableArray()
}

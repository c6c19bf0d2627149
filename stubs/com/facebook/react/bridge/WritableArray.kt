// Stand-in for React Native's WritableArray (React Native's runtime can't run on the JVM): holds the
// maps that a module pushes, in order, for the bridge to read back.
package com.facebook.react.bridge

class WritableArray {
  private val maps = ArrayList<WritableMap>()

  fun pushMap(map: WritableMap) {
    maps.add(map)
  }

  fun size(): Int = maps.size

  fun getMap(index: Int): WritableMap = maps[index]
}

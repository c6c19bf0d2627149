// Stand-in for React Native's WritableMap (React Native's runtime can't run on the JVM): holds the
// values that a module puts, for the bridge to read back.
package com.facebook.react.bridge

class WritableMap {
  private val values = HashMap<String, Any?>()

  fun putString(key: String, value: String?) {
    values[key] = value
  }

  fun putInt(key: String, value: Int) {
    values[key] = value
  }

  fun getString(key: String): String? = values[key] as String?

  fun getInt(key: String): Int = values.getValue(key) as Int
}

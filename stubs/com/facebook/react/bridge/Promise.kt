// Stand-in for React Native's Promise (React Native's runtime can't run on the JVM). The bridge hands
// one in as a method's last argument and passes its outcome to the JavaScript.
package com.facebook.react.bridge

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}

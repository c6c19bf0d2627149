// Stand-in for React Native's DefaultNewArchitectureEntryPoint (React Native's runtime can't run on
// the JVM). Nothing loads the new architecture here, so Fabric stays off.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  val fabricEnabled: Boolean = false
}

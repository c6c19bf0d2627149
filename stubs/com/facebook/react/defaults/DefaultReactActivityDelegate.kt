// Stand-in for React Native's DefaultReactActivityDelegate (React Native's runtime can't run on the
// JVM). There is no renderer here, so fabricEnabled changes nothing.
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

open class DefaultReactActivityDelegate(
  activity: ReactActivity,
  mainComponentName: String,
  val fabricEnabled: Boolean = false,
) : ReactActivityDelegate(activity, mainComponentName)

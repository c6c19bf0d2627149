// Stand-in for React Native's ReactApplicationContext (React Native's runtime can't run on the JVM):
// the application's context, handed to each native module.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

class ReactApplicationContext(context: Context) : ContextWrapper(context.applicationContext)

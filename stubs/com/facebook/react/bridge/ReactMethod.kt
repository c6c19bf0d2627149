// Stand-in for React Native's ReactMethod (React Native's runtime can't run on the JVM): marks the
// methods that the JavaScript may call.
package com.facebook.react.bridge

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod

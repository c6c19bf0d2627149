package com.valbeno

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Launches MainActivity as Android does. */
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** The module that the JavaScript reaches as [name] in the launched app. */
@Suppress("UNCHECKED_CAST")
fun <T : NativeModule> module(name: String): T = launch().reactActivityDelegate.getNativeModule(name) as T

/** Calls a module's method with a promise, as the bridge does, and waits for its answer. */
fun call(method: (Promise) -> Unit): Answer = Answer().also { method(it) }.await()

/** The promise that the bridge hands in, keeping what the module answered. */
class Answer : Promise {
  private val done = CountDownLatch(1)
  var value: Any? = null
  var code: String? = null

  override fun resolve(value: Any?) {
    assertEquals("answered twice", 1L, done.count)
    this.value = value
    done.countDown()
  }

  override fun reject(code: String, message: String?, throwable: Throwable?) {
    assertEquals("answered twice", 1L, done.count)
    this.code = code
    done.countDown()
  }

  fun await(): Answer {
    assertTrue("no answer", done.await(10, TimeUnit.SECONDS))
    return this
  }
}

/*
 * Launches the app as Android does and checks that it comes up as the ValbeNo React application
 * with its theme, and that each of the four native modules is registered under the name it reports
 * itself.
 */
package com.valbeno

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

  @Test
  fun launchOpensTheAppWithItsFourModules() {
    val activity = launch()

    assertTrue(activity.application is MainApplication)
    assertEquals("ValbeNo", activity.title)
    assertEquals(R.style.AppTheme, activity.packageManager.getActivityInfo(activity.componentName, 0).themeResource)
    val delegate = activity.reactActivityDelegate
    assertEquals("ValbeNo", delegate.mainComponentName)
    for (name in listOf("ValbeNoBluetoothPrinter", "ValbeNoUsbPrinter", "ValbeNoImageRaster", "ValbeNoSafWriter")) {
      assertEquals(name, delegate.getNativeModule(name)?.getName())
    }
  }
}

package com.valbeno

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.valbeno.printer.BluetoothPrinterModule
import com.valbeno.printer.ImageRasterModule
import com.valbeno.printer.UsbPrinterModule
import com.valbeno.storage.SafWriterModule

/**
 * Creates the app's native modules; the JavaScript reaches each by the name its getName() returns.
 */
class ValbeNoPackage : ReactPackage {

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(
          BluetoothPrinterModule(reactContext),
          UsbPrinterModule(reactContext),
          ImageRasterModule(reactContext),
          SafWriterModule(reactContext),
      )
}

/*
 * Builds UsbDevice objects with their configurations, interfaces and endpoints, attaches them to
 * Robolectric's UsbManager and drives the USB printer module as the JavaScript would. The
 * RecordingUsbDeviceConnection shadow records which endpoint every bulk transfer went to and with
 * which bytes, and it can make transfers fail. Its transfer list and failure flag are static,
 * which is why they are reset before each test.
 */
package com.valbeno.printer

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import android.util.Base64
import com.facebook.react.bridge.WritableArray
import com.valbeno.Answer
import com.valbeno.call
import com.valbeno.module
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

private const val BULK = UsbConstants.USB_ENDPOINT_XFER_BULK
private const val VENDOR = UsbConstants.USB_CLASS_VENDOR_SPEC

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingUsbDeviceConnection::class])
class UsbPrinterModuleTest {

  private val app = RuntimeEnvironment.getApplication()
  private val usbManager = app.getSystemService(Context.USB_SERVICE) as UsbManager
  private val printer = module<UsbPrinterModule>("ValbeNoUsbPrinter")

  @Before
  fun noTransfersYet() {
    RecordingUsbDeviceConnection.transfers.clear()
    RecordingUsbDeviceConnection.failing = false
  }

  /**
   * Endpoint addresses follow USB: bit 0x80 set means IN, so 0x01 and 0x02 are OUT and 0x81 and
   * 0x82 are IN. The 64 is the maximum packet size.
   */
  private fun endpoint(address: Int, type: Int = BULK) = UsbEndpoint(address, type, 64, 0)

  private fun usbInterface(id: Int, usbClass: Int, vararg endpoints: UsbEndpoint) =
    UsbInterface(id, 0, null, usbClass, 0, 0).apply { setEndpoints(endpoints) }

  private fun attach(productName: String?, vararg interfaces: UsbInterface, permitted: Boolean = true): UsbDevice {
    val configuration = UsbConfiguration(1, null, 0, 0).apply { setInterfaces(interfaces) }
    val device = UsbDevice.Builder(
      "/dev/bus/usb/001/00${usbManager.deviceList.size + 2}", 0x1234, 1, 0, 0, 0, null, productName, "1.0",
      arrayOf(configuration), null, false, false, false, false, false,
    ).build(IUsbSerialReader.Default())
    shadowOf(usbManager).addOrUpdateUsbDevice(device, permitted)
    return device
  }

  private fun printerDevice(permitted: Boolean = true) =
    attach("Receipt printer", usbInterface(0, UsbConstants.USB_CLASS_PRINTER, endpoint(0x01)), permitted = permitted)

  private fun id(device: UsbDevice) = device.deviceId.toDouble()

  @Test
  fun isSupportedWhenTheUsbServiceExists() {
    assertEquals(true, call { printer.isSupported(it) }.value)
  }

  @Test
  fun listsDevicesNamingANamelessOneByItsIds() {
    val named = printerDevice()
    // A blank product name counts as nameless, so this device is listed as USB Printer followed by
    // its vendor and product ids, each as four hex digits.
    attach(" ")

    val list = call { printer.listDevices(it) }.value as WritableArray

    // Robolectric has no native id lookup: every UsbDevice's id is the same there.
    val items = (0 until list.size()).map { list.getMap(it) }
      .map { listOf(it.getInt("deviceId"), it.getString("name"), it.getInt("vendorId"), it.getInt("productId")) }
    assertEquals(
      setOf(listOf(named.deviceId, "Receipt printer", 0x1234, 1), listOf(named.deviceId, "USB Printer 1234:0001", 0x1234, 1)),
      items.toSet(),
    )
  }

  @Test
  fun permissionIsTrueAtOnceWhenGrantedElseTheSystemsFirstAnswerAndFalseForAnUnknownId() {
    val device = printerDevice()
    assertEquals(true, call { printer.hasPermission(id(device), it) }.value)
    // Permission is already granted, so requestPermissionAsync answers true without asking the
    // system.
    assertEquals(true, call { printer.requestPermissionAsync(id(device), it) }.value)

    shadowOf(usbManager).revokePermission(device, app.packageName)
    assertEquals(false, call { printer.hasPermission(id(device), it) }.value)
    val answer = Answer()
    printer.requestPermissionAsync(id(device), answer)
    // The system answers through the app's PendingIntent, which names the app's package.
    val explicit = Intent("com.valbeno.printer.USB_PERMISSION").setPackage(app.packageName)
    // FLAG_NO_CREATE finds only a PendingIntent that the module registered with this action, this
    // package and the device id as request code.
    val pending = PendingIntent.getBroadcast(app, device.deviceId, explicit, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
    // The denial is sent first and the grant second. The answer must be false, and Answer fails on
    // a second answer, so only the first broadcast settles the request.
    for (granted in listOf(false, true)) {
      pending.send(app, 0, Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
    }
    // Delivers the queued broadcasts to the module's receiver on the main looper before the answer
    // is awaited.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(false, answer.await().value)

    // 99 matches no attached device, so both calls answer false rather than reject.
    assertEquals(false, call { printer.hasPermission(99.0, it) }.value)
    assertEquals(false, call { printer.requestPermissionAsync(99.0, it) }.value)
  }

  @Test
  fun connectPrefersThePrinterInterfaceElseTheFirstBulkOut() {
    var device = attach(
      "Printer", usbInterface(0, VENDOR, endpoint(0x01)),
      usbInterface(1, UsbConstants.USB_CLASS_PRINTER, endpoint(0x82), endpoint(0x02)),
    )
    // Interface 0 has the bulk OUT 0x01, but interface 1 is of the printer class, so its OUT 0x02
    // is used and its IN 0x82 is skipped.
    assertEquals(true, call { printer.connectAsync(id(device), it) }.value)
    assertEquals(true, call { printer.printAsync("AA==", it) }.value)

    shadowOf(usbManager).removeUsbDevice(device)
    device = attach(
      "Vendor", usbInterface(0, VENDOR, endpoint(0x81), endpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT)),
      usbInterface(1, VENDOR, endpoint(0x02)), usbInterface(2, VENDOR, endpoint(0x03)),
    )
    // No printer interface here. 0x81 is IN and 0x01 is interrupt, not bulk, so the first bulk OUT
    // is 0x02 on interface 1, ahead of 0x03.
    assertEquals(true, call { printer.connectAsync(id(device), it) }.value)
    assertEquals(true, call { printer.printAsync("AA==", it) }.value)

    assertEquals(listOf(0x02, 0x02), RecordingUsbDeviceConnection.transfers.map { it.first })
  }

  @Test
  fun printSendsTheBytesIn4096ByteChunks() {
    val receipt = ByteArray(10000) { it.toByte() }
    assertEquals(true, call { printer.connectAsync(id(printerDevice()), it) }.value)
    assertEquals(true, call { printer.printAsync(Base64.encodeToString(receipt, Base64.NO_WRAP), it) }.value)
    assertEquals(true, call { printer.disconnectAsync(it) }.value)

    val chunks = RecordingUsbDeviceConnection.transfers.map { it.second }
    // 10000 bytes split as 4096 + 4096 + 1808 and are sent in order, so joining the chunks gives
    // back the receipt.
    assertEquals(listOf(4096, 4096, 1808), chunks.map { it.size })
    assertArrayEquals(receipt, chunks.reduce(ByteArray::plus))
  }

  @Test
  fun connectRejectsWithoutPermissionAnUnknownIdOrABulkOut() {
    assertEquals("ERR_USB_CONNECT", call { printer.connectAsync(id(printerDevice(permitted = false)), it) }.code)
    assertEquals("ERR_USB_CONNECT", call { printer.connectAsync(99.0, it) }.code)
    // Ids are all equal under Robolectric, so the refused printer is removed first to let the id
    // resolve to the in-only device.
    shadowOf(usbManager).removeUsbDevice(usbManager.deviceList.values.single())
    val inOnly = attach("Scanner", usbInterface(0, UsbConstants.USB_CLASS_PRINTER, endpoint(0x81)))
    // Its only endpoint, 0x81, is IN, so there is nothing to print through.
    assertEquals("ERR_USB_CONNECT", call { printer.connectAsync(id(inOnly), it) }.code)
  }

  @Test
  fun printRejectsWhenNotConnectedOrATransferFails() {
    assertEquals("ERR_USB_PRINT", call { printer.printAsync("AA==", it) }.code)

    assertEquals(true, call { printer.connectAsync(id(printerDevice()), it) }.value)
    RecordingUsbDeviceConnection.failing = true
    assertEquals("ERR_USB_PRINT", call { printer.printAsync("AA==", it) }.code)
    // The shadow records nothing while failing, so the list stays empty.
    assertFalse(RecordingUsbDeviceConnection.transfers.any())
  }
}

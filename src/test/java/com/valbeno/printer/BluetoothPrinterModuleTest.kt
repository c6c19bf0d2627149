/*
 * Drives the Bluetooth printer module through Robolectric's adapter the way the JavaScript would,
 * with each call answered through an Answer promise. Every test starts with Bluetooth enabled and
 * BLUETOOTH_CONNECT granted. From there it lists bonded devices, prints to a socket, or breaks one
 * of those preconditions to check the reject code.
 */
package com.valbeno.printer

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.util.Base64
import com.facebook.react.bridge.WritableArray
import com.valbeno.call
import com.valbeno.module
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.DataInputStream
import java.io.IOException
import java.util.UUID

private const val ADDRESS = "00:11:22:33:44:55"

@RunWith(RobolectricTestRunner::class)
class BluetoothPrinterModuleTest {

  private val app = RuntimeEnvironment.getApplication()
  private val adapter = BluetoothAdapter.getDefaultAdapter()
  /**
   * Each test instance launches its own activity, so every test gets a fresh module with no
   * connection left over.
   */
  private val printer = module<BluetoothPrinterModule>("ValbeNoBluetoothPrinter")

  @Before
  fun bluetoothOnAndAllowed() {
    shadowOf(adapter).setEnabled(true)
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
  }

  @Test
  fun isSupportedWhenTheDeviceHasAnAdapter() {
    assertEquals(true, call { printer.isSupported(it) }.value)
  }

  @Test
  fun listsPairedPrintersLabellingANamelessOneByItsAddress() {
    val named = adapter.getRemoteDevice(ADDRESS)
    shadowOf(named).setName("Kitchen")
    shadowOf(adapter).setBondedDevices(setOf(named, adapter.getRemoteDevice("66:77:88:99:AA:BB")))

    val list = call { printer.listPairedDevices(it) }.value as WritableArray

    val items = (0 until list.size()).map { list.getMap(it) }.map { it.getString("name") to it.getString("address") }
    // Compared as sets, so the order in which the adapter returns bonded devices does not matter.
    assertEquals(setOf("Kitchen" to ADDRESS, "66:77:88:99:AA:BB" to "66:77:88:99:AA:BB"), items.toSet())
  }

  @Test
  fun listingRejectsWhenBluetoothIsOffOrNotAllowed() {
    val device = adapter.getRemoteDevice(ADDRESS)
    shadowOf(device).setShouldThrowSecurityExceptions(true)
    shadowOf(adapter).setBondedDevices(setOf(device))
    // With the adapter off, the listing rejects as ERR_BT_LIST. The device also throws
    // SecurityException, so any read of it fails too.
    shadowOf(adapter).setEnabled(false)
    assertEquals("ERR_BT_LIST", call { printer.listPairedDevices(it) }.code)

    shadowOf(adapter).setEnabled(true)
    // With the adapter back on but the permission denied, the listing rejects with a different
    // code, so the two causes stay apart.
    shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    assertEquals("ERR_BT_PERMISSION", call { printer.listPairedDevices(it) }.code)
  }

  @Test
  fun printedBytesReachThePrintersSocket() {
    // Made for the same address that the module connects to; the check on its sink below passes
    // only if these are the bytes the module wrote.
    val socket = adapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID())
    val receipt = byteArrayOf(0x1B, 0x40, 'H'.code.toByte(), 'i'.code.toByte(), 0x0A)

    assertEquals(true, call { printer.connectAsync(ADDRESS, it) }.value)
    assertEquals(true, call { printer.printAsync(Base64.encodeToString(receipt, Base64.NO_WRAP), it) }.value)
    assertEquals(true, call { printer.disconnectAsync(it) }.value)

    val received = ByteArray(receipt.size)
    DataInputStream(shadowOf(socket).outputStreamSink).readFully(received)
    assertArrayEquals(receipt, received)
  }

  @Test
  fun printingRejectsUnlessConnectedWithValidData() {
    // "AAAA" is valid base64, so this rejection comes only from having no connection.
    assertEquals("ERR_BT_PRINT", call { printer.printAsync("AAAA", it) }.code)

    assertEquals(true, call { printer.connectAsync(ADDRESS, it) }.value)
    // Connected now, so the rejection comes from the string that does not decode.
    assertEquals("ERR_BT_PRINT", call { printer.printAsync("not base64!", it) }.code)

    // The printer drops the link and refuses the next connect: nothing stays connected.
    val socket = adapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID())
    socket.close()
    shadowOf(socket).setConnectException(IOException("Printer is off"))
    assertEquals("ERR_BT_CONNECT", call { printer.connectAsync(ADDRESS, it) }.code)
    // The print uses valid data, so its rejection shows that the failed connect did not keep the
    // earlier socket.
    assertEquals("ERR_BT_PRINT", call { printer.printAsync("AAAA", it) }.code)
  }
}

package com.valbeno.printer

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

private const val ACTION_USB_PERMISSION = "com.valbeno.printer.USB_PERMISSION"

private const val CHUNK_SIZE = 4096

private const val TRANSFER_TIMEOUT_MS = 5000

private const val POST_WRITE_SETTLE_MS = 500L

/**
 * Direct raw-ESC/POS printing over a USB-connected thermal printer:
 * no printer SDK, just [UsbManager] + raw bytes.
 *
 * JS contract:
 *
 *   listDevices()        -> Promise<Array<{deviceId, name, vendorId, productId}>>
 *   hasPermission(id)    -> Promise<boolean>   (non-prompting check)
 *   requestPermissionAsync(id) -> Promise<boolean>  (shows the system prompt if needed)
 *   connectAsync(id)     -> Promise<boolean>
 *   printAsync(base64)   -> Promise<boolean>   (raw ESC/POS bytes, base64)
 *   disconnectAsync()    -> Promise<boolean>
 */
class UsbPrinterModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "ValbeNoUsbPrinter"

  private fun getUsbManager(): UsbManager? =
    reactApplicationContext.getSystemService(Context.USB_SERVICE) as? UsbManager

  @ReactMethod
  fun isSupported(promise: Promise) {
    // This only checks that the USB service exists, not that any device is attached.
    promise.resolve(reactApplicationContext.getSystemService(Context.USB_SERVICE) != null)
  }

  /** Every USB device the system currently sees (not just printers). */
  @ReactMethod
  fun listDevices(promise: Promise) {
    val manager = getUsbManager()
    val result: WritableArray = Arguments.createArray()
    manager?.deviceList?.values?.forEach { d -> result.pushMap(deviceToMap(d)) }
    promise.resolve(result)
  }

  @ReactMethod
  fun hasPermission(deviceId: Double, promise: Promise) {
    val manager = getUsbManager()
    // JS numbers reach the bridge as Double, so the id is converted before it is compared.
    val device = manager?.deviceList?.values?.firstOrNull { it.deviceId == deviceId.toInt() }
    promise.resolve(manager != null && device != null && manager.hasPermission(device))
  }

  /** Shows Android's own "allow USB access?" dialog on first use, resolves
   *  once the user answers (or if permission was already granted). */
  @ReactMethod
  fun requestPermissionAsync(deviceId: Double, promise: Promise) {
    val context = reactApplicationContext
    val manager = getUsbManager()
    val device = manager?.deviceList?.values?.firstOrNull { it.deviceId == deviceId.toInt() }
    if (manager == null || device == null) {
      promise.resolve(false)
      return
    }
    if (manager.hasPermission(device)) {
      promise.resolve(true)
      return
    }

    val resolved = AtomicBoolean(false)
    val receiver = object : BroadcastReceiver() {
      override fun onReceive(ctx: Context, intent: Intent) {
        // The action check filters stray broadcasts, and compareAndSet makes sure the promise
        // resolves at most once, even if the broadcast is delivered twice.
        if (intent.action != ACTION_USB_PERMISSION || !resolved.compareAndSet(false, true)) return
        runCatching { context.unregisterReceiver(this) }
        promise.resolve(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
      }
    }

    // From Android 12 a PendingIntent must state its mutability; it has to be mutable here so
    // UsbManager can add EXTRA_PERMISSION_GRANTED and the device to the intent before sending it.
    // The intent names this app's package, so no other app can receive it or fill in its target.
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
    // Using the device id as the request code gives each device its own PendingIntent rather than
    // one shared entry.
    val pendingIntent = PendingIntent.getBroadcast(
      context,
      deviceId.toInt(),
      Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
      flags
    )
    // The broadcast arrives through this app's own PendingIntent, so the receiver need not be
    // exported; the flag only exists from Android 13.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(receiver, IntentFilter(ACTION_USB_PERMISSION), Context.RECEIVER_NOT_EXPORTED)
    } else {
      @Suppress("UnspecifiedRegisterReceiverFlag")
      context.registerReceiver(receiver, IntentFilter(ACTION_USB_PERMISSION))
    }
    manager.requestPermission(device, pendingIntent)
  }

  @ReactMethod
  fun connectAsync(deviceId: Double, promise: Promise) {
    // USB connection/permission/bulk-transfer calls can block for seconds —
    // keep them off React Native's bridge thread, one connect at a time.
    connects.execute {
      try {
        // Always drop any earlier connection first, so a second connect never leaves an old
        // interface claimed.
        disconnectInternal()
        val manager = getUsbManager()
          ?: throw IllegalStateException("USB is not available on this device")
        val device = manager.deviceList.values.firstOrNull { it.deviceId == deviceId.toInt() }
          ?: throw IllegalStateException("USB printer not found — check the cable/adapter")
        if (!manager.hasPermission(device)) {
          throw IllegalStateException("USB permission not granted")
        }

        // Prefer the printer-class interface (USB printer classes expose bulk
        // OUT endpoints); fall back to any interface with a bulk OUT endpoint
        // so non-class-7 thermal printers are still reachable.
        val target = findPrinterInterface(device)
          ?: throw IllegalStateException("This USB device has no printable (bulk OUT) endpoint")

        val conn = manager.openDevice(device)
          ?: throw IllegalStateException("Could not open USB connection to the printer")
        // force = true detaches any kernel driver already bound to the interface.
        if (!conn.claimInterface(target.first, true)) {
          conn.close()
          throw IllegalStateException("Could not claim the USB printer interface")
        }

        // The fields are set only after the claim succeeds, so printAsync never sees a half-open
        // connection.
        connection = conn
        claimedInterface = target.first
        endpointOut = target.second
        promise.resolve(true)
      } catch (e: Exception) {
        // Clears whatever the failed attempt left open, and the previous connection is already
        // gone.
        disconnectInternal()
        promise.reject("ERR_USB_CONNECT", e.message ?: "Failed to connect to printer", e)
      }
    }
  }

  @ReactMethod
  fun printAsync(base64Data: String, promise: Promise) {
    // bulkTransfer returns as soon as the bytes are handed over. The extra
    // settle time lets the printer's internal buffer drain before the
    // caller's disconnectAsync() pulls the connection out from under it.
    Thread {
      try {
        val conn = connection ?: throw IllegalStateException("Not connected to a printer")
        val endpoint = endpointOut ?: throw IllegalStateException("Not connected to a printer")
        // Malformed base64 throws and ends in a rejection; an empty string decodes to zero bytes,
        // skips the loop and still resolves true.
        val bytes = Base64.decode(base64Data, Base64.DEFAULT)

        var offset = 0
        while (offset < bytes.size) {
          // For example, 10000 bytes go out as 4096, 4096 and 1808.
          val end = minOf(offset + CHUNK_SIZE, bytes.size)
          val chunk = bytes.copyOfRange(offset, end)
          val written = conn.bulkTransfer(endpoint, chunk, chunk.size, TRANSFER_TIMEOUT_MS)
          // A negative return means the transfer failed or timed out; any earlier chunks have
          // already been sent.
          if (written < 0) {
            throw IllegalStateException("USB write failed")
          }
          offset = end
        }

        Thread.sleep(POST_WRITE_SETTLE_MS)
        promise.resolve(true)
      } catch (e: Exception) {
        promise.reject("ERR_USB_PRINT", e.message ?: "Failed to send data to printer", e)
      }
    }.start()
  }

  @ReactMethod
  fun disconnectAsync(promise: Promise) {
    disconnectInternal()
    promise.resolve(true)
  }

  private fun deviceToMap(d: UsbDevice): WritableMap {
    // A blank or missing product name falls back to hex ids, e.g. vendorId 4660 and productId 1
    // give "USB Printer 1234:0001".
    val name = d.productName?.takeIf { it.isNotBlank() }
      ?: String.format("USB Printer %04X:%04X", d.vendorId, d.productId)
    return Arguments.createMap().apply {
      putInt("deviceId", d.deviceId)
      putString("name", name)
      putInt("vendorId", d.vendorId)
      putInt("productId", d.productId)
    }
  }

  private fun findPrinterInterface(device: UsbDevice): Pair<UsbInterface, UsbEndpoint>? {
    var fallback: Pair<UsbInterface, UsbEndpoint>? = null
    for (i in 0 until device.interfaceCount) {
      val iface = device.getInterface(i)
      for (ep in 0 until iface.endpointCount) {
        val endpoint = iface.getEndpoint(ep)
        val isBulkOut = endpoint.direction == UsbConstants.USB_DIR_OUT &&
          endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK
        if (!isBulkOut) continue
        // A printer-class interface wins at once; otherwise the first bulk OUT endpoint in
        // enumeration order is kept.
        if (iface.interfaceClass == UsbConstants.USB_CLASS_PRINTER) {
          return iface to endpoint
        }
        if (fallback == null) {
          fallback = iface to endpoint
        }
      }
    }
    return fallback
  }

  private fun disconnectInternal() {
    try {
      // The interface is released before the connection is closed, because releaseInterface needs
      // an open connection.
      claimedInterface?.let { iface -> connection?.releaseInterface(iface) }
    } catch (_: Exception) {
      // ignore — best-effort cleanup
    }
    try {
      connection?.close()
    } catch (_: Exception) {
      // ignore — best-effort cleanup
    }
    connection = null
    claimedInterface = null
    endpointOut = null
  }

  private var connection: UsbDeviceConnection? = null
  private var claimedInterface: UsbInterface? = null
  private var endpointOut: UsbEndpoint? = null

  // Connects run in turn, so overlapping calls never both open and claim the device.
  private val connects = Executors.newSingleThreadExecutor()
}

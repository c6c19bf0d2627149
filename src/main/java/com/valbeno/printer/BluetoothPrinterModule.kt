/*
 * Lets JavaScript list bonded Bluetooth devices, open a socket to one printer, send it decoded
 * base64 bytes and close it again. All calls share the single socket field. connectAsync fills it,
 * printAsync writes through it, and disconnectAsync or a failed connect clears it, so a print
 * works only after a connect has resolved. Connects queue on one worker thread, while each print
 * starts its own thread. Results come back through each Promise, and failures reject with an
 * ERR_BT_* code.
 */
package com.valbeno.printer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.util.Base64

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.util.UUID
import java.util.concurrent.Executors

/**
 * Pause after flushing, in milliseconds, before a print's promise resolves.
 */
private const val POST_WRITE_SETTLE_MS = 500L

private val SPP_UUID: UUID =
  UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

/**
 * Bluetooth Classic (SPP) printer bridge.
 */
class BluetoothPrinterModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  // The one open connection, or null when there is none; set only after a successful connect.
  private var socket: BluetoothSocket? = null

  // Connects run in turn, so overlapping calls never leave a socket that nothing closes.
  private val connects = Executors.newSingleThreadExecutor()

  override fun getName(): String = "ValbeNoBluetoothPrinter"

  // Looked up again on every access; null means the device has no Bluetooth adapter.
  private val adapter: BluetoothAdapter?
    get() = BluetoothAdapter.getDefaultAdapter()

  @ReactMethod
  fun isSupported(promise: Promise) {
    promise.resolve(adapter != null)
  }

  @ReactMethod
  fun listPairedDevices(promise: Promise) {
    try {
      val bt = adapter ?: throw IllegalStateException("Bluetooth is not available on this device")
      if (!bt.isEnabled) {
        throw IllegalStateException("Turn on Bluetooth to see paired printers")
      }

      val devices = Arguments.createArray()
      for (device in bt.bondedDevices) {
        val item = Arguments.createMap()
        // Unnamed devices fall back to their address, so no entry has an empty name.
        item.putString("name", device.name ?: device.address)
        item.putString("address", device.address)
        devices.pushMap(item)
      }
      promise.resolve(devices)
    } catch (error: SecurityException) {
      promise.reject("ERR_BT_PERMISSION", "Bluetooth permission not granted", error)
    } catch (error: Exception) {
      promise.reject("ERR_BT_LIST", error.message ?: "Failed to list paired devices", error)
    }
  }

  @ReactMethod
  fun connectAsync(address: String, promise: Promise) {
    connects.execute {
      try {
        // Drops any earlier connection first, so switching printers leaves at most one socket
        // open.
        disconnectInternal()

        val bt = adapter ?: throw IllegalStateException("Bluetooth is not available on this device")
        if (!bt.isEnabled) {
          throw IllegalStateException("Turn on Bluetooth and try again")
        }

        // An address that is not a valid MAC makes getRemoteDevice throw, which ends in
        // ERR_BT_CONNECT below.
        val device = bt.getRemoteDevice(address) ?: throw IllegalStateException("Printer not found")

        try {
          // A discovery scan still running slows RFCOMM connects, so it is stopped first.
          bt.cancelDiscovery()
        } catch (_: Exception) {
          // A failure to cancel discovery is not fatal.
        }

        val btSocket = device.createRfcommSocketToServiceRecord(SPP_UUID)
        // Blocks until connected or throws, which is why this runs on its own thread; a socket that
        // failed to connect is closed here, as it is never stored.
        try {
          btSocket.connect()
        } catch (error: Exception) {
          runCatching { btSocket.close() }
          throw error
        }
        socket = btSocket
        promise.resolve(true)
      } catch (error: SecurityException) {
        // Leaves no socket behind, so a later print rejects with "Not connected to a printer".
        disconnectInternal()
        promise.reject("ERR_BT_PERMISSION", "Bluetooth permission not granted", error)
      } catch (error: Exception) {
        disconnectInternal()
        promise.reject("ERR_BT_CONNECT", error.message ?: "Failed to connect to printer", error)
      }
    }
  }

  @ReactMethod
  fun printAsync(base64Data: String, promise: Promise) {
    Thread {
      try {
        val btSocket = socket ?: throw IllegalStateException("Not connected to a printer")
        // Malformed base64 throws here and rejects with ERR_BT_PRINT; the bytes are written
        // exactly as decoded.
        val bytes = Base64.decode(base64Data, Base64.DEFAULT)

        btSocket.outputStream.write(bytes)
        btSocket.outputStream.flush()

        // Give the printer a moment to take in the data before resolving.
        Thread.sleep(POST_WRITE_SETTLE_MS)
        // Resolving means the bytes left the stream, not that the printer has finished.
        promise.resolve(true)
      } catch (error: Exception) {
        promise.reject("ERR_BT_PRINT", error.message ?: "Failed to send data to printer", error)
      }
    }.start()
  }

  @ReactMethod
  fun disconnectAsync(promise: Promise) {
    disconnectInternal()
    promise.resolve(true)
  }

  // Close errors are swallowed, so the field is always null afterwards.
  private fun disconnectInternal() {
    try {
      socket?.close()
    } catch (_: Exception) {
      // Errors while closing are ignored.
    }
    socket = null
  }
}

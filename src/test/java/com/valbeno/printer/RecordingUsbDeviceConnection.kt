package com.valbeno.printer

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import java.util.concurrent.CopyOnWriteArrayList

/** Robolectric's USB connection, keeping each bulk transfer's endpoint address and bytes. */
@Implements(UsbDeviceConnection::class)
class RecordingUsbDeviceConnection : ShadowUsbDeviceConnection() {

  @Implementation
  override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
    if (failing) return -1
    transfers.add(endpoint.address to buffer.copyOf(length))
    return length
  }

  companion object {
    val transfers: MutableList<Pair<Int, ByteArray>> = CopyOnWriteArrayList()

    /** While set, every transfer fails as a cable pulled mid-print does. */
    @Volatile var failing = false
  }
}

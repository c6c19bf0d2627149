/*
 * Turns a base64 image into a monochrome bitmap. It decodes the image, shrinks it to fit the
 * bounds, flattens alpha onto white, converts each pixel to luma and dithers it to black or white.
 * Rows are padded to whole bytes and set bits mean black. JavaScript gets back the width, the
 * height and the bits as base64. Each call runs on a fresh thread, and any failure rejects with
 * ERR_IMAGE_RASTER.
 */
package com.valbeno.printer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import kotlin.math.max
import kotlin.math.min

/**
 * Native helper that converts a base64 image into packed 1-bpp monochrome bits
 * (Floyd–Steinberg dithered), row by row, most significant bit first.
 */
class ImageRasterModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "ValbeNoImageRaster"

  @ReactMethod
  fun rasterizeToBits(
    base64Image: String,
    maxWidth: Double,
    maxHeight: Double,
    promise: Promise,
  ) {
    Thread {
      try {
        val imageBytes = Base64.decode(base64Image, Base64.DEFAULT)
        val source =
          BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            ?: throw IllegalStateException("Could not decode image")

        // Scale down (never up) to fit within the given bounds.
        val scale =
          min(
            1.0,
            min(maxWidth / source.width, maxHeight / source.height),
          )
        // Example: a 1000x500 image with bounds 384x1000 gives scale 0.384, so 384x192. max(1, …)
        // keeps a tiny scale from producing a zero-size bitmap.
        val width = max(1, Math.round(source.width * scale).toInt())
        val height = max(1, Math.round(source.height * scale).toInt())

        val resized =
          if (width != source.width || height != source.height) {
            // Filtered scaling smooths the downsample; an image already within bounds is used as
            // is.
            Bitmap.createScaledBitmap(source, width, height, true)
          } else {
            source
          }

        // Composite transparency over white, then Floyd–Steinberg error-diffusion dither
        // for a grayscale-ish look in monochrome instead of flat black/white blobs.
        val luminance = FloatArray(width * height)
        for (y in 0 until height) {
          for (x in 0 until width) {
            val argb = resized.getPixel(x, y)
            // Alpha 0 turns a pixel pure white (255) and full alpha keeps its gray; black at alpha
            // 0.5 gives 127.5, just under the threshold.
            val alpha = Color.alpha(argb) / 255f
            // Rec. 601 luma weights, giving 0 for black and 255 for white.
            val gray =
              0.299f * Color.red(argb) +
                0.587f * Color.green(argb) +
                0.114f * Color.blue(argb)
            luminance[y * width + x] = gray * alpha + (1f - alpha) * 255f
          }
        }

        // Rows round up to whole bytes: width 10 gives 2 bytes per row, and the last 6 bits stay
        // zero.
        val rowBytes = (width + 7) / 8
        val bits = ByteArray(rowBytes * height)

        for (y in 0 until height) {
          for (x in 0 until width) {
            val idx = y * width + x
            val old = luminance[idx]
            val isDark = old < 128f
            if (isDark) {
              // Bit 7 of each byte is the leftmost pixel: x = 10 sets 0x20 in byte 1 of its row.
              bits[y * rowBytes + x / 8] =
                (bits[y * rowBytes + x / 8].toInt() or (0x80 shr (x % 8))).toByte()
            }
            // The error spreads to unvisited neighbours with weights 7, 3, 5 and 1 over 16. For
            // example, gray 100 turns black with error 100, and the right neighbour gains 43.75.
            // Scanning left to right and top down ensures each pixel is read only after all
            // earlier neighbours have added to it.
            val error = old - if (isDark) 0f else 255f
            if (x + 1 < width) luminance[idx + 1] += error * 7f / 16f
            if (y + 1 < height) {
              if (x > 0) luminance[idx + width - 1] += error * 3f / 16f
              luminance[idx + width] += error * 5f / 16f
              if (x + 1 < width) luminance[idx + width + 1] += error * 1f / 16f
            }
          }
        }

        val result =
          Arguments.createMap().apply {
            putInt("width", width)
            putInt("height", height)
            // NO_WRAP keeps the base64 text free of line breaks.
            putString("bits", Base64.encodeToString(bits, Base64.NO_WRAP))
          }
        promise.resolve(result)
      } catch (error: Exception) {
        promise.reject("ERR_IMAGE_RASTER", error.message ?: "Failed to process image", error)
      }
    }.start()
  }
}

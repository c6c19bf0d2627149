/*
 * Feeds PNGs built pixel by pixel with ImageIO to the raster module and decodes the answer's
 * width, height and base64 bits. The tests fix how pixels map to bits and how images are scaled to
 * fit the bounds. They also check that gray is dithered and that bytes which are no image reject.
 */
package com.valbeno.printer

import android.util.Base64
import com.facebook.react.bridge.WritableMap
import com.valbeno.call
import com.valbeno.module
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBitmapFactory
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

private const val BLACK = 0xFF000000.toInt()
private const val WHITE = 0xFFFFFFFF.toInt()
private const val CLEAR = 0x00000000

@RunWith(RobolectricTestRunner::class)
class ImageRasterModuleTest {

  private val raster = module<ImageRasterModule>("ValbeNoImageRaster")

  /** A PNG, base64-encoded, with [rows] of ARGB pixels. */
  private fun png(vararg rows: IntArray): String {
    val image = BufferedImage(rows[0].size, rows.size, BufferedImage.TYPE_INT_ARGB)
    rows.forEachIndexed { y, row -> row.forEachIndexed { x, argb -> image.setRGB(x, y, argb) } }
    val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    return Base64.encodeToString(bytes, Base64.NO_WRAP)
  }

  private fun rasterize(image: String, maxWidth: Double, maxHeight: Double) =
    call { raster.rasterizeToBits(image, maxWidth, maxHeight, it) }.value as WritableMap

  @Test
  fun darkPixelsBecomeSetBitsInRowsPaddedToBytes() {
    val image = png(
      intArrayOf(BLACK, WHITE, CLEAR, BLACK, WHITE, WHITE, WHITE, WHITE, BLACK, BLACK),
      intArrayOf(CLEAR, CLEAR, CLEAR, CLEAR, CLEAR, CLEAR, CLEAR, CLEAR, CLEAR, BLACK),
    )

    val result = rasterize(image, 384.0, 1000.0)

    assertEquals(10, result.getInt("width"))
    assertEquals(2, result.getInt("height"))
    // Row 0 reads 1001 0000, then 11 padded to 1100 0000, giving 0x90 and 0xC0. Row 1 gives 0x00,
    // then 0100 0000, which is 0x40. So clear pixels count as light, and each row starts on a new
    // byte.
    assertArrayEquals(
      byteArrayOf(0x90.toByte(), 0xC0.toByte(), 0x00, 0x40),
      Base64.decode(result.getString("bits"), Base64.DEFAULT),
    )
  }

  @Test
  fun scalesDownWithinTheBoundsButNeverUp() {
    val large = png(*Array(20) { IntArray(40) { BLACK } })
    // 40×20 into a 10-wide box scales by 10/40 = 0.25, giving 10×5 with the aspect kept.
    val scaled = rasterize(large, 10.0, 100.0)
    assertEquals(10 to 5, scaled.getInt("width") to scaled.getInt("height"))

    // 4×2 already fits within 100×100, so it keeps its size rather than growing.
    val small = rasterize(png(IntArray(4) { BLACK }, IntArray(4) { BLACK }), 100.0, 100.0)
    assertEquals(4 to 2, small.getInt("width") to small.getInt("height"))
  }

  @Test
  fun midGrayIsDitheredToAboutHalfTheDots() {
    val gray = png(*Array(16) { IntArray(16) { 0xFF808080.toInt() } })

    val bits = Base64.decode(rasterize(gray, 100.0, 100.0).getString("bits"), Base64.DEFAULT)

    val dark = bits.sumOf { Integer.bitCount(it.toInt() and 0xFF) }
    // Half of 256 is 128; the range 103..153 allows about 25 dots either way for the dither
    // pattern.
    assertTrue("$dark of 256 dots dark", dark in 103..153)
  }

  @Test
  fun bytesThatAreNoImageReject() {
    // As on a device: Robolectric's legacy graphics otherwise make up a bitmap for any bytes.
    ShadowBitmapFactory.setAllowInvalidImageData(false)
    val notAnImage = Base64.encodeToString("no image here".toByteArray(), Base64.NO_WRAP)
    assertEquals("ERR_IMAGE_RASTER", call { raster.rasterizeToBits(notAnImage, 100.0, 100.0, it) }.code)
  }
}

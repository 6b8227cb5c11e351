/*
 * Checks decodeBarcode on raw grey frames with one byte per pixel, drawn with ZXing. It must read
 * a level EAN-13, read the same code turned a quarter turn as an upright camera sees it, and
 * return null for a blank frame.
 */
package com.lorvilia.ui.component

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BarcodeDecodeTest {

    private val ean = "4006381333931"

    /** A grey frame of the code: black modules 0, white 255, one byte per pixel. */
    private fun BitMatrix.luminance(): ByteArray =
        ByteArray(width * height) { i -> if (get(i % width, i / width)) 0 else 255.toByte() }

    @Test
    fun readsALevelBarcode() {
        // ZXing may widen the 400 × 120 request to fit the symbol, so the matrix's actual size is
        // passed on.
        val matrix = MultiFormatWriter().encode(ean, BarcodeFormat.EAN_13, 400, 120)
        assertEquals(ean, decodeBarcode(matrix.luminance(), matrix.width, matrix.height))
    }

    @Test
    fun readsABarcodeTurnedAQuarterTurnInTheFrame() {
        // What the camera sees of a level barcode while the phone is held upright.
        val matrix = MultiFormatWriter().encode(ean, BarcodeFormat.EAN_13, 400, 120)
        val level = matrix.luminance()
        val w = matrix.width
        val h = matrix.height
        // The output is h wide and w tall. Output pixel (x, y) takes the level pixel at row x and
        // column w - 1 - y, so the level rows become columns.
        val upright = ByteArray(level.size) { i ->
            val x = i % h
            val y = i / h
            level[x * w + (w - 1 - y)]
        }
        // Width and height swap for the turned frame.
        assertEquals(ean, decodeBarcode(upright, h, w))
    }

    @Test
    fun aFrameWithoutACodeGivesNull() {
        // A frame that is white throughout holds no code.
        assertNull(decodeBarcode(ByteArray(320 * 240) { 255.toByte() }, 320, 240))
    }
}

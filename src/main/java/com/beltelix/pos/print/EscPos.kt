package com.beltelix.pos.print

import android.graphics.Bitmap
import android.graphics.Color
import com.beltelix.pos.core.config.AppConfig
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

/**
 * ESC/POS command builder. Text is encoded as Windows-1256; [raster] prints a [Bitmap] as image data.
 */
class EscPos {
    private val out = ByteArrayOutputStream()

    fun init(): EscPos { out.write(byteArrayOf(0x1B, 0x40)); return this }                    // ESC @
    fun alignLeft(): EscPos { out.write(byteArrayOf(0x1B, 0x61, 0x00)); return this }         // ESC a 0
    fun alignCenter(): EscPos { out.write(byteArrayOf(0x1B, 0x61, 0x01)); return this }       // ESC a 1
    fun boldOn(): EscPos { out.write(byteArrayOf(0x1B, 0x45, 0x01)); return this }            // ESC E 1
    fun boldOff(): EscPos { out.write(byteArrayOf(0x1B, 0x45, 0x00)); return this }           // ESC E 0

    /** Clamps [percent] to 50–800; from 100 up, the size multiplier is rounded to the nearest step, up to 8x. */
    fun textScale(percent: Int): EscPos {
        val scale = percent.coerceIn(AppConfig.MIN_PRINT_SCALE, AppConfig.MAX_PRINT_SCALE)
        if (scale < 100) {
            out.write(byteArrayOf(0x1B, 0x4D, 0x01))                                     // ESC M 1: small font B
            out.write(byteArrayOf(0x1D, 0x21, 0x00))                                     // GS ! 0: normal size
        } else {
            out.write(byteArrayOf(0x1B, 0x4D, 0x00))                                     // ESC M 0: font A
            val multiplier = ((scale + 50) / 100).coerceIn(1, 8) - 1
            val size = (multiplier shl 4) or multiplier
            out.write(byteArrayOf(0x1D, 0x21, size.toByte()))                           // GS !
        }
        return this
    }

    /** Emits text in Windows-1256, falling back to UTF-8 if that charset is unavailable. */
    fun text(s: String): EscPos {
        val bytes = try {
            s.toByteArray(Charset.forName("windows-1256"))
        } catch (_: Throwable) {
            s.toByteArray(Charsets.UTF_8)
        }
        out.write(bytes)
        return this
    }

    fun line(s: String = ""): EscPos { text(s); newline(); return this }

    fun newline(n: Int = 1): EscPos { repeat(n) { out.write(0x0A) }; return this }

    fun drawerPulse(): EscPos { out.write(byteArrayOf(0x1B, 0x70, 0x00, 0x19, 0xFA.toByte())); return this } // ESC p 0: pin 2, 50/500 ms

    /** Prints the bitmap in 24-dot bands, trimming blank rows below the last inked row. */
    fun raster(bitmap: Bitmap): EscPos {
        val width = minOf(bitmap.width, 0xFFFF)
        val lastInkRow = (bitmap.height - 1 downTo 0).firstOrNull { y ->
            (0 until width).any { x -> isInk(bitmap.getPixel(x, y)) }
        } ?: 0
        val effectiveHeight = minOf(lastInkRow + 25, bitmap.height)

        out.write(byteArrayOf(0x1B, 0x33, 24))                                           // ESC 3 24: line spacing = band
        for (row in 0 until effectiveHeight step 24) {
            out.write(byteArrayOf(0x1B, 0x2A, 33, (width and 0xFF).toByte(), (width shr 8).toByte())) // ESC * 33 nL nH
            for (x in 0 until width) {
                repeat(3) { block ->
                    var value = 0
                    for (bit in 0 until 8) {
                        val y = row + block * 8 + bit
                        if (y < bitmap.height && isInk(bitmap.getPixel(x, y))) value = value or (0x80 shr bit)
                    }
                    out.write(value)
                }
            }
            newline()
        }
        out.write(byteArrayOf(0x1B, 0x32))                                               // ESC 2: default spacing
        return this
    }

    fun feedAndCut(): EscPos {
        newline(4)
        out.write(byteArrayOf(0x1D, 0x56, 0x00))                                         // GS V 0: cut
        return this
    }

    fun bytes(): ByteArray = out.toByteArray()

    private fun isInk(pixel: Int): Boolean {
        val luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000
        return Color.alpha(pixel) > 32 && luminance < 180
    }
}

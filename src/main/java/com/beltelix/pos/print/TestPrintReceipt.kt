/*
 * Builds a printer test receipt as a single image and encodes it as ESC/POS bytes. The image has
 * the logo scaled to 300 px wide and centred on a 576 px white canvas, followed by three centred
 * text lines. bytes calls render, then passes the bitmap through EscPos init, raster and
 * feedAndCut. The finally block recycles the bitmap even if encoding throws. Inside render, each
 * centeredLine call returns the baseline that the next call uses, which stacks the lines.
 */
package com.beltelix.pos.print

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import com.beltelix.pos.R

/**
 * Test/setup print: the BelteLix logo + the printer's designation and IP,
 * rendered as an image.
 */
object TestPrintReceipt {

    private const val PAPER_WIDTH = 576 // px
    private const val LOGO_WIDTH = 300  // px

    fun bytes(context: Context, printerName: String, address: String): ByteArray {
        val image = render(context, printerName, address)
        try {
            return EscPos()
                .init()
                .raster(image)
                .feedAndCut()
                .bytes()
        } finally {
            image.recycle()
        }
    }

    private fun render(context: Context, printerName: String, address: String): Bitmap {
        val logoSrc = BitmapFactory.decodeResource(context.resources, R.drawable.beltelix_logo)
        // The logo keeps its aspect ratio. For example, a 600×200 source gives 200 × (300/600) =
        // 100 px. coerceAtLeast keeps the height at 1 or more, so createScaledBitmap always gets a
        // valid size.
        val logoHeight = (logoSrc.height * (LOGO_WIDTH.toFloat() / logoSrc.width)).toInt().coerceAtLeast(1)
        val logo = Bitmap.createScaledBitmap(logoSrc, LOGO_WIDTH, logoHeight, true)
        // createScaledBitmap may return the source itself when no resize is needed, so the source
        // is recycled only when a separate copy exists.
        if (logo !== logoSrc) logoSrc.recycle()

        // The fixed 250 px below the logo must hold all three text lines; anything drawn past the
        // bitmap's bottom edge is cut off.
        val height = logoHeight + 250
        val bitmap = Bitmap.createBitmap(PAPER_WIDTH, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
        canvas.drawBitmap(logo, ((PAPER_WIDTH - LOGO_WIDTH) / 2f), 20f, null)
        logo.recycle()

        var y = 20f + logoHeight + 55f
        y = centeredLine(canvas, "BelteLix", y, 52f, bold = true) + 12f
        y = centeredLine(canvas, printerName, y, 35f, bold = true) + 8f
        centeredLine(canvas, "IP: $address", y, 30f, bold = false)
        return bitmap
    }

    /** Draws one centered line with its baseline at [baseline]; returns the baseline of the next line. */
    private fun centeredLine(canvas: Canvas, text: String, baseline: Float, size: Float, bold: Boolean): Float {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = size
            textAlign = Paint.Align.CENTER
            typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
        canvas.drawText(text, PAPER_WIDTH / 2f, baseline, paint)
        // The next baseline moves down by the full font height, from the top metric to the bottom
        // metric.
        return baseline + (paint.fontMetrics.bottom - paint.fontMetrics.top)
    }
}

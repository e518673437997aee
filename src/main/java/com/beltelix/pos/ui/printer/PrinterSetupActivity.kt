package com.beltelix.pos.ui.printer

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.beltelix.pos.ui.theme.BelteLixTheme
import com.beltelix.pos.ui.theme.bg
import dagger.hilt.android.AndroidEntryPoint

/**
 * Hosts [PrinterDialog] as a translucent, centered Dialog-style window instead of a
 * second full-screen page. The activity window is transparent with a dimmed
 * backdrop, and is sized to a fraction of the screen rather than the full screen.
 */
@AndroidEntryPoint
class PrinterSetupActivity : Hilt_PrinterSetupActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Transparent backing for the dialog window chrome, plus a dimmed
        // backdrop behind it.
        window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        @Suppress("DEPRECATION")
        run {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // dimAmount runs from 0 (no dimming) to 1 (fully dark), so 0.62 darkens the screen
            // behind the dialog by 62%.
            window.attributes = window.attributes.apply { dimAmount = 0.62f }
        }
        // Tapping the dimmed backdrop finishes without setResult, so the caller gets the default
        // RESULT_CANCELED, same as onClose.
        setFinishOnTouchOutside(true)
        setContent {
            BelteLixTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    shape = RoundedCornerShape(22.dp),
                    color = bg,
                    tonalElevation = 8.dp,
                ) {
                    // Content filling the dialog card; "done" reports RESULT_OK.
                    PrinterDialog(onClose = ::finish, onSaved = { setResult(RESULT_OK); finish() })
                }
            }
        }
    }

    /**
     * Size the window as a centered dialog: ~90% of the screen width and ~92% of its
     * height (measured in onStart, once the window has real metrics). The Surface
     * fills this window, so the dialog itself is this size.
     */
    override fun onStart() {
        super.onStart()
        val dm = resources.displayMetrics
        // toInt() truncates. A 1080×1920 screen gives a 972×1766 window (1920 × 0.92 = 1766.4).
        window.setLayout((dm.widthPixels * 0.9f).toInt(), (dm.heightPixels * 0.92f).toInt())
    }
}

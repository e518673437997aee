package com.beltelix.pos.ui.settings

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.beltelix.pos.core.kiosk.KioskController
import com.beltelix.pos.ui.theme.BelteLixTheme
import dagger.hilt.android.AndroidEntryPoint

/**
 * The owner's settings panel. Currently hosts one setting — the WhatsApp mode +
 * remote URL, with the RAM-based recommendation; saving decides whether the local
 * Node engine runs. Shown immersive.
 */
@AndroidEntryPoint
class SettingsActivity : Hilt_SettingsActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs on every creation, so immersive mode is re-applied whenever the activity is
        // recreated.
        KioskController.applyImmersive(this)
        // Closing only finishes. No result is set here.
        setContent {
            BelteLixTheme {
                Surface(Modifier.fillMaxSize()) { SettingsScreen(onClose = { finish() }) }
            }
        }
    }
}

/*
 * Sets up the app's dark Material 3 look: the top-level colors feed a private darkColorScheme, and
 * BelteLixTheme hands that scheme to MaterialTheme so composables inside it read these colors.
 */
package com.beltelix.pos.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ======================= Color =======================
val bg            = Color(0xFF0F172A)
val bg2           = Color(0xFF1E293B)
val textPrimary   = Color(0xFFE2E8F0)
val muted         = Color(0xFF94A3B8)
val brand         = Color(0xFFEA580C)
val brandLight    = Color(0xFFFB923C)
val ok            = Color(0xFF22C55E)
val danger        = Color(0xFFEF4444)

/**
 * Unset slots such as tertiary keep darkColorScheme defaults, and ok and muted are not mapped
 * here, so callers must use those values directly.
 */
private val BelteLixColors: ColorScheme = darkColorScheme(
    primary = brandLight,
    onPrimary = Color.White,
    secondary = brand,
    background = bg,
    onBackground = textPrimary,
    surface = bg2,
    onSurface = textPrimary,
    error = danger
)

@Composable
fun BelteLixTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = BelteLixColors, content = content)
}

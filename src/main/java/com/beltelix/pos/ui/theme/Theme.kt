package com.beltelix.pos.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ======================= Color =======================
val Bg            = Color(0xFF0F172A)
val Bg2           = Color(0xFF1E293B)
val TextPrimary   = Color(0xFFE2E8F0)
val Muted         = Color(0xFF94A3B8)
val Brand         = Color(0xFFEA580C)
val BrandLight    = Color(0xFFFB923C)
val Ok            = Color(0xFF22C55E)
val Danger        = Color(0xFFEF4444)

/**
 * Roles not set here, such as onSecondary or tertiary, keep the Material dark defaults.
 */
private val BelteLixColors: ColorScheme = darkColorScheme(
    primary = BrandLight,
    onPrimary = Color.White,
    secondary = Brand,
    background = Bg,
    onBackground = TextPrimary,
    surface = Bg2,
    onSurface = TextPrimary,
    error = Danger
)

@Composable
fun BelteLixTheme(content: @Composable () -> Unit) {
    // Only this dark scheme is applied, so the device's light or dark setting never changes
    // colors.
    MaterialTheme(colorScheme = BelteLixColors, content = content)
}

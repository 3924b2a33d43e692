/*
 * Defines a fixed dark palette, maps it onto a Material 3 color scheme and a six-style typography,
 * and applies both through MellaRiaTheme. The composable first paints the status and navigation
 * bars black with light icons, then wraps its content in MaterialTheme so descendants read these
 * colors and styles. Each text style carries its own color, so text using one stays light or grey
 * unless the caller sets a color.
 */
package com.mellaria.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

// ===== OLED DARK COLOR PALETTE =====
val OledBlack = Color(0xFF000000)
/**
 * Used as surface in the scheme below, with DarkSurfaceElevated as surfaceVariant one step
 * lighter, both just above the pure-black background.
 */
val DarkSurface = Color(0xFF0C0D0E)
val DarkSurfaceElevated = Color(0xFF16181A)
val DarkBorder = Color(0x1FFFFFFF) // rgba(255,255,255,0.12)
/**
 * Primary accent; content drawn on it uses OledBlack through onPrimary.
 */
val EmeraldAccent = Color(0xFF10B981)
val CyanAccent = Color(0xFF06B6D4)
val CrimsonError = Color(0xFFEF4444)
val TextPrimary = Color(0xFFF9FAFB)
val TextSecondary = Color(0xFF9CA3AF)

// ===== MATERIAL 3 COLOR SCHEME =====
private val MellaRiaColorScheme = darkColorScheme(
    primary = EmeraldAccent,
    onPrimary = OledBlack,
    primaryContainer = Color(0xFF064E3B),
    onPrimaryContainer = Color(0xFFA7F3D0),
    secondary = CyanAccent,
    onSecondary = OledBlack,
    background = OledBlack,
    onBackground = TextPrimary,
    surface = DarkSurface,
    onSurface = TextPrimary,
    surfaceVariant = DarkSurfaceElevated,
    onSurfaceVariant = TextSecondary,
    error = CrimsonError,
    onError = TextPrimary,
    outline = DarkBorder,
)

// ===== TYPOGRAPHY =====
private val headlineLargeStyle = TextStyle(
    fontFamily = FontFamily.Default,
    fontWeight = FontWeight.Bold,
    fontSize = 28.sp,
    letterSpacing = (-0.5).sp,
    color = TextPrimary,
)

private val headlineMediumStyle = TextStyle(
    fontFamily = FontFamily.Default,
    fontWeight = FontWeight.Bold,
    fontSize = 22.sp,
    letterSpacing = (-0.5).sp,
    color = TextPrimary,
)

private val titleMediumStyle = TextStyle(
    fontFamily = FontFamily.Default,
    fontWeight = FontWeight.SemiBold,
    fontSize = 16.sp,
    color = TextPrimary,
)

private val bodyLargeStyle = TextStyle(
    fontFamily = FontFamily.Default,
    fontWeight = FontWeight.Normal,
    fontSize = 15.sp,
    color = TextPrimary,
)

private val bodyMediumStyle = TextStyle(
    fontFamily = FontFamily.Default,
    fontWeight = FontWeight.Normal,
    fontSize = 13.sp,
    color = TextSecondary,
)

private val labelSmallStyle = TextStyle(
    fontFamily = FontFamily.Default,
    fontWeight = FontWeight.Medium,
    fontSize = 11.sp,
    letterSpacing = 0.5.sp,
    color = TextSecondary,
)

/**
 * Only six slots are set; every other Typography slot keeps its Material 3 default, which does not
 * use these colors.
 */
val MellaRiaTypography = Typography(
    headlineLarge = headlineLargeStyle,
    headlineMedium = headlineMediumStyle,
    titleMedium = titleMediumStyle,
    bodyLarge = bodyLargeStyle,
    bodyMedium = bodyMediumStyle,
    labelSmall = labelSmallStyle
)

// ===== THEME COMPOSABLE =====
@Composable
fun MellaRiaTheme(content: @Composable () -> Unit) {
    // isInEditMode is true in the layout preview, whose context need not be an Activity, so the
    // window code is skipped there.
    val view = LocalView.current
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the bar colors are reapplied each
        // time this theme recomposes.
        SideEffect {
            val window = (view.context as Activity).window
            window.statusBarColor = OledBlack.toArgb()
            window.navigationBarColor = OledBlack.toArgb()
            WindowCompat.getInsetsController(window, view).apply {
                // False selects dark-background mode, so system bar icons are drawn light against
                // the black bars.
                isAppearanceLightStatusBars = false
                isAppearanceLightNavigationBars = false
            }
        }
    }

    // Content composes inside this call, so MaterialTheme.colorScheme and MaterialTheme.typography
    // return the values above there.
    MaterialTheme(
        colorScheme = MellaRiaColorScheme,
        typography = MellaRiaTypography,
        content = content
    )
}

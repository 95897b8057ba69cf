/*
 * Defines the phone app's fixed light palette and wraps Compose content in a Material 3 theme
 * built from it. TordeLixColors holds the raw colours plus two gradient brushes; the private
 * shades exist only to feed those gradients. TordeLixColorScheme maps a subset of the palette onto
 * Material roles, and TordeLixTheme hands that scheme to MaterialTheme, so any composable reading
 * MaterialTheme.colorScheme gets these values.
 */
package com.tordelix.android.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Local palette for the phone UI; the watch's WearChrome is the sibling palette. */
object TordeLixColors {
    /**
     * Private because only pageGradient uses it; the scheme's background role takes surface
     * instead.
     */
    private val background: Color = Color(0xFFECEDEF)
    val surface: Color = Color(0xFFF5F6F8)
    val card: Color = Color(0xFFFFFFFF)
    val border: Color = Color(0xFFC2C4CA)
    val borderSoft: Color = Color(0xFFDCDEE2)
    val text: Color = Color(0xFF1C1D20)
    val textSecondary: Color = Color(0xFF45474D)
    val dim: Color = Color(0xFF6B6C72)
    private val chromeHighlight: Color = Color(0xFFF5F6F8)
    private val chromeLight: Color = Color(0xFFCFD2D8)
    private val chromeMid: Color = Color(0xFF8E9099)
    val chromeDark: Color = Color(0xFF5D5F66)
    val chromeDeep: Color = Color(0xFF34363B)
    val steel: Color = Color(0xFF4A5868)
    val steelHot: Color = Color(0xFF2F6FB0)
    val danger: Color = Color(0xFFB91C1C)
    /**
     * Runs from the page colour at the top to a slightly darker chrome at the bottom.
     */
    val pageGradient: Brush = Brush.verticalGradient(
        listOf(chromeHighlight, background, chromeLight),
    )
    /**
     * Colours mirror around chromeHighlight, so the bright band sits mid-button and both ends fade
     * to chromeMid.
     */
    val chromeGradientHorizontal: Brush = Brush.horizontalGradient(
        listOf(chromeMid, chromeLight, chromeHighlight, chromeLight, chromeMid),
    )
}

/**
 * Roles not named here, such as secondary and tertiary, keep lightColorScheme's defaults.
 */
private val TordeLixColorScheme = lightColorScheme(
    primary = TordeLixColors.steel,
    onPrimary = Color.White,
    background = TordeLixColors.surface,
    onBackground = TordeLixColors.text,
    surface = TordeLixColors.card,
    onSurface = TordeLixColors.text,
    onSurfaceVariant = TordeLixColors.dim,
    error = TordeLixColors.danger,
    onError = Color.White,
)

@Composable
fun TordeLixTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = TordeLixColorScheme, content = content)
}

/*
 * Fixed colours and gradients for the watch screens, read directly by composables such as
 * WearRootContent.
 */
package com.tordelix.wear

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Local palette for the watch UI. */
object WearChrome {
    val Background: Color = Color(0xFFECEDEF)
    val Card: Color = Color(0xFFFFFFFF)
    val Border: Color = Color(0xFFC2C4CA)
    val Text: Color = Color(0xFF1C1D20)
    val Dim: Color = Color(0xFF6B6C72)
    val ChromeHighlight: Color = Color(0xFFF5F6F8)
    val ChromeLight: Color = Color(0xFFCFD2D8)
    val ChromeMid: Color = Color(0xFF8E9099)
    val ChromeDark: Color = Color(0xFF5D5F66)
    val ChromeDeep: Color = Color(0xFF34363B)
    val Steel: Color = Color(0xFF4A5868)
    val Success: Color = Color(0xFF166534)
    /**
     * The stops mirror around ChromeHighlight, so the pill is brightest in the middle and darkens
     * evenly toward both ends. It sits below the Chrome colours because object properties
     * initialize top to bottom.
     */
    val Pill: Brush = Brush.horizontalGradient(
        listOf(ChromeDark, ChromeMid, ChromeLight, ChromeHighlight, ChromeLight, ChromeMid, ChromeDark),
    )
    /**
     * Runs top to bottom from highlight to mid, so the thumb looks lit from above.
     */
    val ThumbFill: Brush = Brush.verticalGradient(
        listOf(ChromeHighlight, ChromeLight, ChromeMid),
    )
}

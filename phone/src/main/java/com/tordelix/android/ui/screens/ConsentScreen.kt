package com.tordelix.android.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tordelix.android.ui.theme.TordeLixColors

/**
 * Full-screen location-consent screen.
 *
 * Explains how location is used for automatic clock-in/out and offers two choices: "I consent"
 * ([onConsent]) and "Not now" ([onNotNow]).
 */
@Composable
fun ConsentScreen(
    onConsent: () -> Unit,
    onNotNow: () -> Unit,
) {
    // With enabled set to false, this handler does not intercept back presses, so system back
    // falls through to the next handler or default behavior and does not call onNotNow; only the
    // "Not now" button does.
    BackHandler(enabled = false, onBack = onNotNow)

    // Remembered so the same interaction source survives recomposition; with indication null
    // below, the swallowing click shows no ripple.
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(TordeLixColors.pageGradient)
            // Swallow taps so the page behind never intercepts the full-screen gate.
            .clickable(interactionSource = interaction, indication = null) {},
        contentAlignment = Alignment.TopStart,
    ) {
        // verticalScroll comes before the padding modifiers, so the padding is part of the
        // scrolled content and scrolls with it; the two padding calls add up to 24dp on each side,
        // 48dp on top and 24dp at the bottom.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .padding(top = 48.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "LOCATION CONSENT",
                color = TordeLixColors.dim,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 1.4.sp,
            )
            Spacer(Modifier.height(14.dp))
            // Clip, background and border share the same 18dp shape so the fill and outline match;
            // padding comes last so the text sits 20dp by 24dp inside the border.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(TordeLixColors.card)
                    .border(1.dp, TordeLixColors.border, RoundedCornerShape(18.dp))
                    .padding(horizontal = 20.dp, vertical = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "TordeLix uses your location for timekeeping",
                    color = TordeLixColors.text,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Serif,
                    lineHeight = 30.sp,
                )
                Spacer(Modifier.height(18.dp))
                // Each bullet adds its own 14dp bottom padding, so consecutive bullets are spaced
                // without explicit spacers.
                ConsentBullet("Your dealership uses geofenced work zones to clock you in and out automatically when you arrive at or leave the lot.")
                ConsentBullet("Location is checked only against your dealership's work-zone boundaries. TordeLix does not track or store your movements anywhere else.")
                ConsentBullet("Each punch records time, location, and accuracy so your timesheet is accurate and defensible.")
                ConsentBullet("You can withdraw consent at any time by contacting your manager; automatic clock-in/out will be turned off. Manual and kiosk punch remain available.")
                // Added to the last bullet's 14dp bottom padding, this gives a 20dp gap before the
                // footnote.
                Spacer(Modifier.height(6.dp))
                Text(
                    "Your consent is recorded with the date, app version, and platform.",
                    color = TordeLixColors.dim,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                )
            }
            Spacer(Modifier.height(22.dp))
            // Calls onConsent directly with no confirmation step; the caller decides what
            // consenting does.
            ConsentChromeButton("I consent", onClick = onConsent)
            Spacer(Modifier.height(8.dp))
            // Full width so the tap target spans the column, matching the width of the consent
            // button above.
            TextButton(
                onClick = onNotNow,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Not now", color = TordeLixColors.textSecondary, fontSize = 13.sp) }
        }
    }
}

/**
 * Lays out one bullet glyph and its wrapping text side by side.
 */
@Composable
private fun ConsentBullet(text: String) {
    // Top alignment keeps the bullet beside the first line when the text wraps onto several lines.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text("•", color = TordeLixColors.steel, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(10.dp))
        Text(text, color = TordeLixColors.textSecondary, fontSize = 14.sp, lineHeight = 20.sp)
    }
}

/**
 * Chrome-styled button: a horizontal chrome gradient base with a vertical highlight/shadow overlay,
 * drawn directly on a clickable box.
 */
@Composable
private fun ConsentChromeButton(label: String, onClick: () -> Unit) {
    // Remembered per button instance; passed with indication null so the chrome gradient is not
    // covered by a ripple on press.
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(11.dp))
            .background(TordeLixColors.chromeGradientHorizontal)
            .border(1.dp, TordeLixColors.chromeDark, RoundedCornerShape(11.dp))
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // matchParentSize sizes this overlay to the button without affecting how the button itself
        // is measured. The gradient fades from white at alpha 0x66 (about 40%) at the top to
        // transparent at 45% of the height, then to black at alpha 0x22 (about 13%) at the bottom,
        // giving the highlight and shadow.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        0f to Color(0x66FFFFFF),
                        0.45f to Color(0x00FFFFFF),
                        1f to Color(0x22000000),
                    ),
                    RoundedCornerShape(11.dp),
                ),
        )
        // Box draws children in order, so the label declared after the overlay is drawn on top of
        // both gradients.
        Text(
            label,
            color = TordeLixColors.chromeDeep,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif,
            letterSpacing = 0.6.sp,
        )
    }
}

/*
 * Draws a back-arrow icon button that runs the supplied onBack callback on tap.
 */
package com.tordelix.android.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
fun OpenShiftsBackButton(onBack: () -> Unit) {
    // The arrow is auto-mirrored, so it flips in right-to-left layouts.
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
}

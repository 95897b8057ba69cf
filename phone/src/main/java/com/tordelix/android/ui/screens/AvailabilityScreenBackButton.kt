/*
 * Wraps a back callback in an icon button, invoked like a composable function; tapping runs
 * onBack.
 */
package com.tordelix.android.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** Navigation icon of the top bar. */
internal class AvailabilityScreenBackButton(private val onBack: () -> Unit) {
  @Composable
  operator fun invoke() {
    IconButton(onClick = onBack) {
      // Auto-mirrored, so the arrow flips in right-to-left layouts.
      Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }
  }
}

/*
 * Shows a fixed save-failure message in the given snackbar host.
 */
package com.tordelix.android.ui.screens

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class AvailabilitySnackbarAction(private val snackbar: SnackbarHostState) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope) {
    // Suspends until the snackbar is dismissed or times out.
    snackbar.showSnackbar("Couldn't save \u2014 please try again.")
  }
}

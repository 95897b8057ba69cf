/*
 * Suspends while the given snackbar host shows a fixed save-failure message.
 */
package com.tordelix.android.ui.screens

import androidx.compose.material3.SnackbarHostState

private class ShowSaveFailed(
    private val snackbar: SnackbarHostState,
) {
    suspend operator fun invoke() {
        snackbar.showSnackbar("Couldn't save — please try again.")
    }
}

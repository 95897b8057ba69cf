package com.tordelix.android.ui.screens

import androidx.compose.material3.SnackbarHostState

// Surface a "Couldn't save" message to the snackbar host.
internal suspend fun showSaveFailure(snackbar: SnackbarHostState) {
    // Suspends until the snackbar is dismissed or times out.
    snackbar.showSnackbar("Couldn't save — please try again.")
}

/*
 * Chooses the Delete Account button's content: a small spinner in the error colour while deletion
 * is in progress, otherwise the plain label.
 */
package com.tordelix.android.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// --- Delete account ---------------------------------------------------------

@Composable
internal fun RowScope.DeleteAccountLabel(isDeleting: MutableState<Boolean>) {
    // Reading isDeleting.value here makes the label recompose whenever the flag changes, swapping
    // spinner and text.
    if (isDeleting.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = MaterialTheme.colorScheme.error,
            strokeWidth = 2.dp,
        )
    } else {
        Text("Delete Account")
    }
}

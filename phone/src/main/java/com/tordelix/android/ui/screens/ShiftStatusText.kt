package com.tordelix.android.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Status label of a shift, with its first letter in title case. */
private data class ShiftStatusText(
    val shift: ShiftItem,
) {
    @Composable
    operator fun invoke() {
        // Only the first character changes, using the default locale, and the rest stays as is:
        // "pending" becomes "Pending". An empty or missing status shows empty.
        val readable: String = shift.status.orEmpty().replaceFirstChar { it.titlecase() }
        Text(
            readable,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        )
    }
}

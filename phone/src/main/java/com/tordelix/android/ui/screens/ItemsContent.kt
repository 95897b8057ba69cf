package com.tordelix.android.ui.screens

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.tordelix.core.model.TimeEvent

/**
 * Shows each of todayEvents as a row with its type label, time and duration. An empty list shows
 * nothing.
 */
@Composable
internal fun TodayEventsCard(
    todayEvents: List<TimeEvent>,
    modifier: Modifier = Modifier,
) {
    LazyColumn(modifier = modifier) {
        // No key is given, so rows are tracked by position and any row state follows the index
        // when the list changes.
        items(todayEvents) { event ->
            ListItem(
                headlineContent = {
                    Text(
                        text = todayEventTypeLabel(event),
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Medium,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                },
                supportingContent = {
                    Text(
                        text = todayEventTimeFormatted(event),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                },
                trailingContent = {
                    Text(
                        text = formatMinutesAsHHh(event.duration),
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                },
            )
            // Drawn after every row, including the last one.
            HorizontalDivider()
        }
    }
}

/*
 * Renders time events as rows, each a readable kind label over a time of day. TodayEventsCard
 * passes every event to two private formatters: one turns the stored kind into words, and the
 * other converts the stored timestamp into the device's zone.
 */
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
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Shows each of todayEvents as a row with its type label and time. An empty list shows nothing.
 */
@Composable
internal fun TodayEventsCard(
    todayEvents: List<TimeEvent>,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier goes straight to the list, so the caller decides its size.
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
            )
            // Drawn after every row, including the last one.
            HorizontalDivider()
        }
    }
}

/** The event kind as words, e.g. "break_start" becomes "Break start". */
private fun todayEventTypeLabel(event: TimeEvent): String =
    event.kind.replace('_', ' ').replaceFirstChar { it.uppercase() }

/** The event's time of day in the device zone, e.g. "9:05 AM"; an unparsable time is shown as stored. */
private fun todayEventTimeFormatted(event: TimeEvent): String {
    // An event without a time shows an empty supporting line.
    val at = event.occurredAt ?: return ""
    return runCatching {
        // The stored offset only fixes the instant; the printed time is that instant's wall-clock
        // time in the device zone.
        OffsetDateTime.parse(at).atZoneSameInstant(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("h:mm a", Locale.US))
    }.getOrDefault(at)
}

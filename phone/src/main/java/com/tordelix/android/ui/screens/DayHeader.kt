/*
 * Builds the header text for one day as a lazy-list item: the caller supplies the shown date plus
 * today and tomorrow, and the text is chosen by comparing against those before falling back to the
 * formatter.
 */
package com.tordelix.android.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** "TODAY" / "TOMORROW" / formatted-date headers above a day's shifts. */
private data class DayHeader(
    val date: LocalDate,
    val today: LocalDate,
    val tomorrow: LocalDate,
    val dayHeader: DateTimeFormatter,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val isToday: Boolean = date == today
        val isTomorrow: Boolean = date == tomorrow

        // Today wins over tomorrow if both match; any other date is formatted and then uppercased
        // with US rules so the result does not depend on device locale, e.g. "Mon, Mar 3" shows
        // "MON, MAR 3".
        val text: String = when {
            isToday -> "TODAY"
            isTomorrow -> "TOMORROW"
            else -> dayHeader.format(date).uppercase(Locale.US)
        }
        Text(
            text,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(top = 12.dp, bottom = 6.dp),
        )
    }
}

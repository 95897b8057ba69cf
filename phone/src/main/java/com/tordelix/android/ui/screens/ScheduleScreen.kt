/*
 * Shows the signed-in user's upcoming shifts as a refreshable list with one header per local day.
 * The composable owns three state holders: the shift list, a loading flag and an error message. It
 * passes all three to loadSchedule, which writes them back. Loading runs once when the screen
 * enters composition and again on each pull-to-refresh. loadSchedule reads the user's shift rows
 * from today onward, then makes a second, optional query for site names before mapping the rows
 * into ShiftItem values.
 */
package com.tordelix.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.tordelix.core.supabase.DealerSupabase

import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * Upcoming shifts of the signed-in user, loaded from `user_shifts` and grouped by day.
 */
@Composable
fun ScheduleScreen() {
    // onRefresh is a plain callback, so refreshes need this scope to call the suspend loader; the
    // first load runs from LaunchedEffect instead.
    val scope = rememberCoroutineScope()
    // Remembered so that loading, grouping and formatting all use one zone; a zone change while
    // the screen stays shown is not picked up.
    val zone = remember { ZoneId.systemDefault() }
    val shifts = remember { mutableStateOf<List<ShiftItem>>(emptyList()) }
    // Starts true so the empty-state text does not appear before the first load has finished.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }

    // The Unit key makes this run only once per entry into composition, not on recomposition.
    LaunchedEffect(Unit) {
        loadSchedule(zone, loading, error, shifts)
    }

    // Tying isRefreshing to loading means the indicator also shows during the first load, not only
    // after a pull.
    PullToRefreshBox(
        isRefreshing = loading.value,
        onRefresh = { scope.launch { loadSchedule(zone, loading, error, shifts) } },
        modifier = Modifier.fillMaxSize(),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Schedule",
                style = MaterialTheme.typography.headlineSmall,
            )
            Spacer(modifier = Modifier.height(12.dp))

            // The error appears above the list, and earlier shifts stay visible because a failed
            // load never clears the shift list.
            error.value?.let { msg ->
                Text(
                    text = "Error: $msg",
                    color = MaterialTheme.colorScheme.error,
                )
                Spacer(modifier = Modifier.height(12.dp))
            }

            // While a load is running with no shifts yet, the else branch runs and shows an empty
            // list instead of this message.
            if (shifts.value.isEmpty() && !loading.value) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "No shifts scheduled",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            } else {
                // groupBy keeps first-seen order, and rows arrive sorted by start time, so days
                // appear in order; a shift that runs past midnight is listed under its start day.
                val byDate = shifts.value.groupBy { it.start.atZone(zone).toLocalDate() }
                val today = LocalDate.now(zone)
                val tomorrow = today.plusDays(1)
                // Locale.US gives English day names whatever the device language is.
                val dayFmt = DateTimeFormatter.ofPattern("EEEE", Locale.US)
                val dayFmtShort = DateTimeFormatter.ofPattern("EEE", Locale.US)
                // The zone is needed because Instant values have no calendar fields of their own;
                // a shift starting at 14:30 local time formats as "2:30 PM".
                val timeFmt = DateTimeFormatter.ofPattern("h:mm a", Locale.US).withZone(zone)

                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    byDate.forEach { (date, dayShifts) ->
                        item {
                            // today and tomorrow are worked out on each composition, so the labels
                            // change once the local date changes.
                            val prefix = when (date) {
                                today -> "Today — "
                                tomorrow -> "Tomorrow — "
                                else -> ""
                            }
                            Text(
                                text = "${prefix}${date.format(dayFmt)}",
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(top = 12.dp, bottom = 6.dp),
                            )
                        }
                        items(dayShifts.size) { i ->
                            val s = dayShifts[i]
                            val t1 = timeFmt.format(s.start)
                            // With no end time only the start is shown, for example "9:00 AM";
                            // otherwise both are shown, as in "9:00 AM – 5:00 PM".
                            val timePart = s.end?.let { end ->
                                "$t1 – ${timeFmt.format(end)}"
                            } ?: t1
                            Card(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 6.dp),
                            ) {
                                Column(modifier = Modifier.padding(16.dp)) {
                                    Text(
                                        text = s.start.atZone(zone).toLocalDate().format(dayFmtShort),
                                        style = MaterialTheme.typography.titleSmall,
                                    )
                                    Text(
                                        text = timePart,
                                        style = MaterialTheme.typography.bodyMedium,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                    // Missing parts are dropped: site "North" with status
                                    // "confirmed" gives "Site: North • Confirmed", and when both
                                    // are null the string is empty and the line is skipped.
                                    val sub = listOfNotNull(
                                        s.siteName?.let { "Site: $it" },
                                        s.status?.replaceFirstChar { it.uppercase() },
                                    ).joinToString(" • ")
                                    if (sub.isNotEmpty()) {
                                        Spacer(modifier = Modifier.height(4.dp))
                                        Text(
                                            text = sub,
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Loads shifts from today onward; site names are optional and fall back to none on failure. */
internal suspend fun loadSchedule(
    zone: ZoneId,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    shifts: MutableState<List<ShiftItem>>,
) {
    loading.value = true
    error.value = null
    try {
        // With no signed-in user the function returns early; finally still clears loading, the
        // list is left unchanged and no error is shown.
        val uid = DealerSupabase.client.auth.currentUserOrNull()?.id ?: return
        // Midnight at the start of today in the given zone, as a UTC ISO instant, so shifts that
        // began earlier today are kept but those that began yesterday are not.
        val from = LocalDate.now(zone).atStartOfDay(zone).toInstant().toString()
        val rows = DealerSupabase.client.postgrest["user_shifts"]
            .select {
                filter {
                    eq("user_id", uid)
                    gte("starts_at", from)
                }
                order(column = "starts_at", order = Order.ASCENDING)
                // Loads at most 200 upcoming shifts.
                limit(count = 200)
            }
            .decodeList<UserShiftRow>()

        // toSet removes duplicate ids so that each site is asked for only once.
        val siteIds = rows.mapNotNull { it.siteId }.toSet().toList()
        val siteNames = if (siteIds.isEmpty()) {
            emptyMap()
        } else {
            // runCatching lets a failed site lookup fall back to no names instead of failing the
            // whole load.
            runCatching {
                DealerSupabase.client.postgrest["sites"]
                    .select(columns = Columns.list("id,name")) {
                        filter { isIn("id", siteIds) }
                    }
                    .decodeList<SiteName>()
                    .associate { it.id to it.name }
            }.getOrDefault(emptyMap())
        }

        // A start or end value that Instant.parse rejects throws into the catch below, so the
        // previous list stays in place.
        shifts.value = rows.map { row ->
            ShiftItem(
                id = row.id,
                start = Instant.parse(row.startsAt),
                end = row.endsAt?.let { Instant.parse(it) },
                siteName = row.siteId?.let { siteNames[it] },
                status = row.status,
            )
        }
    } catch (e: Throwable) {
        // If the exception has no message the error stays null and no error text appears.
        error.value = e.message
    } finally {
        // Runs on every path, including the early return, so the refresh indicator always stops.
        loading.value = false
    }
}

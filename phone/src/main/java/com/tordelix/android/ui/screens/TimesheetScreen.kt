/*
 * Shows the signed-in user's hours and gross pay for the current pay period and keeps them up to
 * date. Its results live in remembered state holders, which are passed into the load and the
 * change handler for them to fill. reload fetches the user's rates, the org's pay settings, the
 * period's time events and the home site's state. It then builds shifts, splits their hours by the
 * chosen overtime rules and sums the gross pay. On entry the screen loads once, then follows
 * realtime changes to the user's time_events rows, and it removes the channel when it leaves
 * composition.
 */
package com.tordelix.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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

import com.tordelix.core.payroll.OvertimeRules
import com.tordelix.core.payroll.PayPeriods
import com.tordelix.core.payroll.RawTimeEvent
import com.tordelix.core.payroll.ResolvedPaySettings
import com.tordelix.core.payroll.ShiftHours
import com.tordelix.core.payroll.Shifts
import com.tordelix.core.repository.OrgSettingsRepository
import com.tordelix.core.repository.UserRepository
import com.tordelix.core.supabase.DealerSupabase

import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToLong

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * The signed-in user's current pay period: shifts stitched from `time_events`, hours split by the
 * overtime rules, and gross pay. Any change to the user's time events reloads it.
 */
@Composable
fun TimesheetScreen() {
    val userRepo = remember { UserRepository() }
    val orgRepo = remember { OrgSettingsRepository() }
    // Passed to each change callback; anything launched on this scope is cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    val hourlyCents = remember { mutableStateOf<Int?>(null) }
    val overtimeCents = remember { mutableStateOf(0) }
    val rateNotSet = remember { mutableStateOf(false) }
    val settings = remember { mutableStateOf<ResolvedPaySettings?>(null) }
    val periodLabel = remember { mutableStateOf("") }
    val cycleLabel = remember { mutableStateOf("") }
    val shifts = remember { mutableStateOf<List<ShiftHours>>(emptyList()) }
    val totals = remember { mutableStateOf<Totals?>(null) }

    // Keyed on Unit, so it runs once per entry into composition, and the first load finishes
    // before the realtime channel is set up.
    LaunchedEffect(Unit) {
        runReload(
            userRepo, orgRepo, hourlyCents, overtimeCents, rateNotSet,
            settings, periodLabel, cycleLabel, shifts, totals,
        )
        val uid = DealerSupabase.client.auth.currentUserOrNull()?.id ?: return@LaunchedEffect
        val channel = DealerSupabase.client.realtime.channel("timesheet-$uid")
        // The change flow is declared before subscribing, as the library expects listeners
        // registered before the channel joins.
        val changes = channel.postgresChangeFlow<PostgresAction>(schema = "public") {
            table = "time_events"
            // Only this user's rows in public.time_events produce changes.
            filter("user_id", FilterOperator.EQ, uid)
        }
        try {
            subscribeChannel(channel)
            // collect suspends for as long as the screen stays composed; each change action is
            // handed on with the scope and every state holder.
            changes.collect { action ->
                onTimesheetChange(
                    action, scope, userRepo, orgRepo, hourlyCents, overtimeCents, rateNotSet,
                    settings, periodLabel, cycleLabel, shifts, totals,
                )
            }
        } finally {
            // Runs when the screen leaves composition; NonCancellable lets the removal finish.
            withContext(NonCancellable) {
                removeRealtimeChannel(DealerSupabase.client, channel)
            }
        }
    }

    // Before the settings load, shift times are formatted in the device's zone.
    val zone = settings.value?.zone ?: ZoneId.systemDefault()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
    ) {
        Text(
            text = "Timesheet",
            style = MaterialTheme.typography.headlineSmall,
        )
        // Empty until the load sets it, so the period line is hidden at first.
        if (periodLabel.value.isNotEmpty()) {
            Text(
                text = "${cycleLabel.value} pay period · ${periodLabel.value}",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Spacer(modifier = Modifier.height(12.dp))

        val t = totals.value
        // Totals stay null until the first load ends, so the spinner shows until then.
        if (t == null) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    TotalLine("Regular", hoursText(t.regular))
                    TotalLine("Overtime", hoursText(t.overtime))
                    TotalLine("Double time", hoursText(t.doubleTime))
                    TotalLine("Total", hoursText(t.total), bold = true)
                    HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
                    // Without an hourly rate the hours still show, but a note replaces the gross
                    // pay and rate lines.
                    if (rateNotSet.value) {
                        Text(
                            text = "Pay rate not set — ask your manager.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    } else {
                        TotalLine("Gross pay", centsText(t.grossCents), bold = true)
                        // reload sets rateNotSet from the same field as hourlyCents, so
                        // hourlyCents is never null in this branch and the 0 fallback does not
                        // apply.
                        Text(
                            text = "${centsText(hourlyCents.value?.toLong() ?: 0)}/h · overtime ${centsText(overtimeCents.value.toLong())}/h",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
            Text(text = "Shifts", style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.height(4.dp))

            if (shifts.value.isEmpty()) {
                Text(
                    text = "No shifts in this pay period yet.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    items(shifts.value) { h -> ShiftCard(h, zone) }
                }
            }
        }
    }
}

/**
 * Places a label on the left and its value on the right; a null weight keeps the text style's own
 * weight.
 */
@Composable
private fun TotalLine(label: String, value: String, bold: Boolean = false) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, style = MaterialTheme.typography.bodyMedium)
        Text(value, style = MaterialTheme.typography.bodyMedium, fontWeight = if (bold) FontWeight.Bold else null)
    }
}

@Composable
private fun ShiftCard(h: ShiftHours, zone: ZoneId) {
    // withZone lets these formatters print the shift's start and end as wall-clock times in the
    // given zone.
    val dayFmt = DateTimeFormatter.ofPattern("EEE MMM d", Locale.US).withZone(zone)
    val timeFmt = DateTimeFormatter.ofPattern("h:mm a", Locale.US).withZone(zone)
    // An open shift runs until now.
    val end = h.shift.end?.let { timeFmt.format(it) } ?: "now"
    // Only the categories that apply are listed, e.g. "Overtime 1.50 h".
    val extra = listOfNotNull(
        h.overtimeHours.takeIf { it > 0 }?.let { "Overtime ${hoursText(it)}" },
        h.doubleTimeHours.takeIf { it > 0 }?.let { "Double time ${hoursText(it)}" },
        h.mealPenaltyHours.takeIf { it > 0 }?.let { "Meal penalty ${hoursText(it)}" },
    ).joinToString(" • ")
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(dayFmt.format(h.shift.start), style = MaterialTheme.typography.titleSmall)
                Text(
                    "${timeFmt.format(h.shift.start)} – $end",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                if (extra.isNotEmpty()) {
                    Text(extra, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // The shift's total hours sit on the right, bold.
            Text(hoursText(h.totalHours), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Loads the user's rates, the org's pay settings and this period's time events, and runs them
 * through the payroll rules. Each lookup falls back on its own, so a failed one shows as empty
 * rather than failing the load.
 */
internal suspend fun reload(
    userRepo: UserRepository,
    orgRepo: OrgSettingsRepository,
    hourlyCents: MutableState<Int?>,
    overtimeCents: MutableState<Int>,
    rateNotSet: MutableState<Boolean>,
    settings: MutableState<ResolvedPaySettings?>,
    periodLabel: MutableState<String>,
    cycleLabel: MutableState<String>,
    shifts: MutableState<List<ShiftHours>>,
    totals: MutableState<Totals?>,
) {
    // Without a signed-in user nothing is fetched, and every state holder keeps its current value.
    val uid = DealerSupabase.client.auth.currentUserOrNull()?.id ?: return
    // A failed profile lookup leaves me null, which gives a null hourly rate, an overtime rate of
    // 0 and rateNotSet true.
    val me = runCatching { userRepo.me() }.getOrNull()
    hourlyCents.value = me?.hourlyRateCents
    // Without an overtime rate of its own, overtime pays time and a half.
    overtimeCents.value = me?.overtimeRateCents ?: ((me?.hourlyRateCents ?: 0) * 3 / 2)
    // The overtime fallback above truncates: an hourly rate of 1501 cents gives 4503 / 2 = 2251
    // cents. rateNotSet follows the hourly rate alone, even when an overtime rate exists.
    rateNotSet.value = me?.hourlyRateCents == null

    // The org settings are fetched only when the profile has an org id; a missing id or a failed
    // fetch passes null to fromOrg.
    val resolved = ResolvedPaySettings.fromOrg(me?.orgId?.let { org -> runCatching { orgRepo.load(org) }.getOrNull() })
    settings.value = resolved
    // The period bounds, the label and the cycle name all come from the same resolved settings,
    // and the label uses its zone.
    val (from, to) = PayPeriods.currentPayPeriod(settings = resolved)
    periodLabel.value = PayPeriods.formatRange(from, to, resolved.zone)
    // Only the first character of the raw cycle value is capitalised.
    cycleLabel.value = resolved.cycle.raw.replaceFirstChar { it.uppercase() }

    // Parsing sits inside runCatching, so one unparsable occurred_at empties the whole list, just
    // as a failed query does.
    val events = runCatching {
        DealerSupabase.client.postgrest["time_events"]
            .select(columns = Columns.list("user_id", "occurred_at", "kind", "site_id")) {
                filter {
                    eq("user_id", uid)
                    // One filter per column reaches the server, so both bounds go in one and().
                    and {
                        // The range is half-open: an event at exactly to belongs to the next
                        // period.
                        gte("occurred_at", from.toString())
                        lt("occurred_at", to.toString())
                    }
                }
                // Events reach buildShifts oldest first.
                order(column = "occurred_at", order = Order.ASCENDING)
            }
            .decodeList<TimeEventRow>()
            // A row without a time cannot be placed on the timeline, so it is skipped.
            .mapNotNull { row ->
                row.occurredAt?.let { RawTimeEvent(row.userId, OffsetDateTime.parse(it).toInstant(), row.kind, row.siteId) }
            }
    }.getOrDefault(emptyList())

    // Overtime follows the state of the user's home site: California's daily rules unless the
    // site names another state.
    val state = me?.defaultSiteId?.let { site ->
        runCatching {
            // Only the first row's state is used; a missing site, a failed query or a null state
            // all leave state null.
            DealerSupabase.client.postgrest["sites"]
                .select(columns = Columns.list("state")) {
                    filter { eq("id", site) }
                    limit(1)
                }
                .decodeList<SiteStateRow>()
                .firstOrNull()?.state
        }.getOrNull()
    }
    // The match is exact: null or the string "CA" picks California rules, and any other value,
    // including another spelling of the same state, picks federal.
    val rules = if (state == null || state == "CA") OvertimeRules.california else OvertimeRules.federal

    // The hourly rate goes in as a nullable Long, so a missing rate reaches computeHours as null
    // rather than 0.
    val hours = Shifts.computeHours(
        Shifts.buildShifts(events), rules, resolved.zone,
        regularRateCents = hourlyCents.value?.toLong(),
    )
    shifts.value = hours
    // Each category's hours are summed across all shifts in the period.
    val regular = hours.sumOf { it.regularHours }
    val overtime = hours.sumOf { it.overtimeHours }
    val doubleTime = hours.sumOf { it.doubleTimeHours }
    // A missing hourly rate counts as 0 in the gross pay.
    val rate = hourlyCents.value ?: 0
    // Double time pays twice the regular rate; meal penalties come priced from the rules.
    val grossCents = (regular * rate + overtime * overtimeCents.value + doubleTime * rate * 2).roundToLong() +
        hours.sumOf { it.mealPenaltyPayCents }
    // For example, 8 regular, 2 overtime and 0.5 double-time hours at 2000 cents/h, with overtime
    // at 3000, give 16000 + 6000 + 2000 = 24000 cents. The products are rounded once after
    // summing, then meal penalty cents are added. The total comes from each shift's totalHours,
    // not from adding the three categories.
    totals.value = Totals(regular, overtime, doubleTime, hours.sumOf { it.totalHours }, grossCents)
}

/** For example, 7.5 becomes "7.50 h". */
private fun hoursText(h: Double): String = String.format(Locale.US, "%.2f h", h)

/** For example, 123456 becomes "$1,234.56". */
private fun centsText(cents: Long): String = String.format(Locale.US, "$%,.2f", cents / 100.0)

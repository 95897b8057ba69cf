/*
 * Shows the signed-in user's PTO and sick balances, lists their time-off requests, files new
 * requests and withdraws pending ones. TimeOffScreen holds all screen state and loads the user's
 * org, requests and balances through reload on first composition. It then shows BalancesRow above
 * a spinner, an empty message or a list of RequestRow cards. The floating button opens
 * TimeOffForm, whose submission is filed through the repository, while a row's Cancel opens a
 * confirmation dialog before calling repo.cancel; each successful path calls reload again and
 * reports through the shared snackbar. Dates travel as ISO yyyy-MM-dd strings, and DatePickerSheet
 * converts them to and from the picker's UTC-midnight millis.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.tordelix.core.model.DlUser
import com.tordelix.core.model.TimeOffBalance
import com.tordelix.core.model.TimeOffRequest
import com.tordelix.core.model.TimeOffRequestInput
import com.tordelix.core.repository.TimeOffRepository
import com.tordelix.core.repository.UserRepository
import com.tordelix.core.supabase.DealerSupabase

import io.github.jan.supabase.gotrue.auth

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.launch

/**
 * Pairs of stored kind value and display label; the list order is the order of the form's
 * dropdown, and kindLabel reads labels from here.
 */
private val KINDS = listOf(
    "pto" to "PTO",
    "sick" to "Sick",
    "unpaid" to "Unpaid",
    "bereavement" to "Bereavement",
    "jury" to "Jury duty",
)

/**
 * Time-off balances and requests for the signed-in user.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimeOffScreen(onBack: () -> Unit) {
    // Both repositories and the snackbar host are remembered, so recomposition reuses the same
    // instances instead of creating new ones.
    val repo = remember { TimeOffRepository() }
    val users = remember { UserRepository() }
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }

    // Stays null until reload reads the user's profile; submitting the form while it is null shows
    // "Not signed in" and files nothing.
    var orgId by remember { mutableStateOf<String?>(null) }
    var requests by remember { mutableStateOf<List<TimeOffRequest>>(emptyList()) }
    var balances by remember { mutableStateOf<List<TimeOffBalance>>(emptyList()) }
    // Starts true and is cleared only on the last line of reload, so the spinner shows until a
    // full load has finished.
    var loading by remember { mutableStateOf(true) }
    var showForm by remember { mutableStateOf(false) }
    // The request awaiting cancel confirmation; the confirmation dialog is shown exactly while
    // this is non-null.
    var pendingCancel by remember { mutableStateOf<TimeOffRequest?>(null) }

    // Fetches the org id, requests and balances one after another. The two list fetches fall back
    // to empty lists independently, so a failed balance fetch still leaves the request list
    // filled.
    suspend fun reload() {
        // With no signed-in user, returns before any state is written, so loading stays true.
        val uid = DealerSupabase.client.auth.currentUserOrNull()?.id ?: return
        val me: DlUser? = users.me()
        orgId = me?.orgId
        requests = runCatching { repo.listFor(uid) }.getOrElse { emptyList() }
        balances = runCatching { repo.balancesFor(uid) }.getOrElse { emptyList() }
        loading = false
    }

    // The Unit key makes the initial load run once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { reload() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Time off") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text("Request off") },
                icon = { Icon(Icons.Default.Add, contentDescription = null) },
                onClick = { showForm = true },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Drawn above every branch, including during loading, when both cards show a dash
            // because the balances list is still empty.
            BalancesRow(balances)
            // Loading is tested first so the empty-list message does not show before the first
            // load completes.
            when {
                loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                requests.isEmpty() -> Text(
                    "No time-off requests yet. Tap “Request off” to submit one.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keying rows by request id keeps each row's identity stable when reload
                    // replaces the list.
                    items(requests, key = { it.id }) { r ->
                        RequestRow(r) { pendingCancel = r }
                    }
                }
            }
        }
    }

    // The form is composed only while showForm is true, so its fields start from defaults each
    // time it opens.
    if (showForm) {
        TimeOffForm(
            onDismiss = { showForm = false },
            onSubmit = { kind, startsOn, endsOn, hours, note ->
                val uid = DealerSupabase.client.auth.currentUserOrNull()?.id
                val org = orgId
                if (uid != null && org != null) {
                    // The form stays open during the call and is closed only on success, so a
                    // failure keeps the entered values and shows the error message or "Request
                    // failed".
                    scope.launch {
                        runCatching {
                            repo.file(TimeOffRequestInput(
                                orgId = org, uid = uid, kind = kind,
                                startDay = startsOn, endDay = endsOn,
                                hours = hours, note = note,
                            ))
                        }.onSuccess {
                            showForm = false
                            // Wrapping the refresh keeps an error here from escaping the success
                            // path, so "Requested" still shows.
                            runCatching { reload() }
                            snackbar.showSnackbar("Requested")
                        }.onFailure { snackbar.showSnackbar(it.message ?: "Request failed") }
                    }
                } else scope.launch { snackbar.showSnackbar("Not signed in") }
            },
        )
    }

    // Captures the request as req, so the dialog text and the cancel call keep using it after
    // pendingCancel is cleared on confirm.
    pendingCancel?.let { req ->
        AlertDialog(
            onDismissRequest = { pendingCancel = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        val uid = DealerSupabase.client.auth.currentUserOrNull()?.id
                        pendingCancel = null
                        if (uid != null) scope.launch {
                            // The dialog is already closed before this runs; success refreshes the
                            // screen, failure shows the error message or "Cancel failed".
                            runCatching { repo.cancel(req.id, uid) }
                                .onSuccess {
                                    runCatching { reload() }
                                    snackbar.showSnackbar("Request cancelled")
                                }
                                .onFailure { snackbar.showSnackbar(it.message ?: "Cancel failed") }
                        }
                    },
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) { Text("Cancel request") }
            },
            dismissButton = { TextButton(onClick = { pendingCancel = null }) { Text("Keep") } },
            title = { Text("Cancel this request?") },
            text = { Text("Withdraw your ${kindLabel(req.kind)} request for ${req.startsOn}?") },
        )
    }
}

@Composable
internal fun BalancesRow(list: List<TimeOffBalance>) {
    // Takes the first balance of each kind; a missing kind yields null, which BalanceCard shows as
    // a dash. Other kinds in the list are not displayed.
    val pto = list.firstOrNull { it.kind == "pto" }?.balanceHours
    val sick = list.firstOrNull { it.kind == "sick" }?.balanceHours
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Equal weights split the row width evenly between the two cards.
        BalanceCard("PTO", pto, Modifier.weight(1f))
        BalanceCard("Sick", sick, Modifier.weight(1f))
    }
}

@Composable
private fun BalanceCard(label: String, hours: Double?, modifier: Modifier) {
    Card(modifier = modifier) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Shows hours with the unit, or a dash when unknown: 8.0 shows "8 h", 7.5 shows "7.5
            // h", and null shows "—".
            Text(
                hours?.let { "${fmtHrs(it)} h" } ?: "—",
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

@Composable
internal fun RequestRow(r: TimeOffRequest, onCancel: () -> Unit) {
    Card {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the text column take the remaining width, keeping the Cancel button
            // at the right edge.
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(kindLabel(r.kind), style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.width(8.dp))
                    StatusChip(r.status)
                }
                // A single-day request shows one date; hours are appended only when set, e.g. 4.0
                // adds " · 4 h".
                Text(
                    dateRange(r.startsOn, r.endsOn) + (r.hours?.let { " · ${fmtHrs(it)} h" } ?: ""),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Notes that are null, empty or only whitespace add no line.
                r.note?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall)
                }
            }
            // Only pending requests offer Cancel; other statuses show their chip alone.
            if (r.status == "pending") {
                TextButton(onClick = onCancel) { Text("Cancel") }
            }
        }
    }
}

@Composable
private fun StatusChip(status: String) {
    val scheme = MaterialTheme.colorScheme
    // Any status other than approved, denied or cancelled, including unexpected values, is shown
    // as "Pending".
    val (label, color) = when (status) {
        "approved" -> "Approved" to scheme.primary
        "denied" -> "Denied" to scheme.error
        "cancelled" -> "Cancelled" to scheme.onSurfaceVariant
        else -> "Pending" to scheme.tertiary
    }
    Text(label, style = MaterialTheme.typography.labelMedium, color = color)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TimeOffForm(
    onDismiss: () -> Unit,
    onSubmit: (kind: String, startsOn: String, endsOn: String, hours: Double?, note: String?) -> Unit,
) {
    // Kind defaults to "pto", and both dates default to today's ISO date string, so a single-day
    // request needs no picking.
    var kind by remember { mutableStateOf("pto") }
    var startsOn by remember { mutableStateOf(LocalDate.now().toString()) }
    var endsOn by remember { mutableStateOf(LocalDate.now().toString()) }
    var hoursText by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var kindMenu by remember { mutableStateOf(false) }
    // Names which date field the open picker will write; null means no picker is shown.
    var datePickerFor by remember { mutableStateOf<String?>(null) } // "start" | "end"

    val hours = hoursText.trim().toDoubleOrNull()
    // True only when both strings parse and the end is not before the start, so a single-day
    // request is valid; any parse error gives false.
    val datesValid = runCatching { !LocalDate.parse(endsOn).isBefore(LocalDate.parse(startsOn)) }.getOrDefault(false)
    // Blank hours are allowed and passed as null; "4" or "2.5" pass, while "0", "-2" or "abc"
    // disable Submit.
    val hoursValid = hoursText.isBlank() || (hours != null && hours > 0)
    val canSubmit = datesValid && hoursValid

    // Submit trims the note and sends null when it is blank, and sends hours already parsed, so
    // the caller never sees raw text.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = canSubmit,
                onClick = { onSubmit(kind, startsOn, endsOn, hours, note.trim().ifBlank { null }) },
            ) { Text("Submit") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Request time off") },
        text = {
            Column {
                // Kind
                ExposedDropdownMenuBox(expanded = kindMenu, onExpandedChange = { kindMenu = it }) {
                    // The field only displays the label of the chosen kind; changes come solely
                    // from the menu items below.
                    OutlinedTextField(
                        value = kindLabel(kind),
                        onValueChange = {},
                        readOnly = true,
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(kindMenu) },
                        modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
                        label = { Text("Type") },
                    )
                    // Each item stores the raw kind value, not its label, and closes the menu.
                    ExposedDropdownMenu(expanded = kindMenu, onDismissRequest = { kindMenu = false }) {
                        KINDS.forEach { (v, l) ->
                            DropdownMenuItem(text = { Text(l) }, onClick = { kind = v; kindMenu = false })
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                DateField("Start date", startsOn) { datePickerFor = "start" }
                Spacer(Modifier.height(8.dp))
                DateField("End date", endsOn) { datePickerFor = "end" }
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = hoursText,
                    onValueChange = { hoursText = it },
                    label = { Text("Hours (optional, e.g. 4)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    label = { Text("Note (optional)") },
                    modifier = Modifier.fillMaxWidth(),
                    maxLines = 4,
                    minLines = 2,
                )
            }
        },
    )

    // The picker opens on the current value of whichever field asked for it.
    datePickerFor?.let { which ->
        val initial = if (which == "start") startsOn else endsOn
        DatePickerSheet(initial = initial, onPicked = { picked ->
            if (which == "start") {
                startsOn = picked
                // Choosing a start later than the current end moves the end to the same day, so
                // the range stays valid. Choosing an end before the start is not adjusted;
                // datesValid then disables Submit instead.
                if (runCatching { LocalDate.parse(endsOn).isBefore(LocalDate.parse(picked)) }.getOrDefault(false)) {
                    endsOn = picked
                }
            } else {
                endsOn = picked
            }
            datePickerFor = null
        }, onDismiss = { datePickerFor = null })
    }
}

@Composable
private fun DateField(label: String, value: String, onClick: () -> Unit) {
    // Read-only with an empty change handler, so the date changes only through the Pick button.
    OutlinedTextField(
        value = value,
        onValueChange = {},
        readOnly = true,
        label = { Text(label) },
        modifier = Modifier.fillMaxWidth(),
        trailingIcon = { TextButton(onClick = onClick) { Text("Pick") } },
    )
}

/** Wraps Material3 DatePicker (UTC-midnight millis ↔ ISO yyyy-MM-dd). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DatePickerSheet(initial: String, onPicked: (String) -> Unit, onDismiss: () -> Unit) {
    // The picker selects days in UTC millis, so the ISO string is turned into UTC midnight; an
    // unparsable string falls back to the current time.
    val initialMillis = runCatching {
        LocalDate.parse(initial).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
    }.getOrElse { System.currentTimeMillis() }
    // The remembered state keeps the user's selection across recompositions; initialMillis is only
    // the starting value.
    val state = rememberDatePickerState(initialSelectedDateMillis = initialMillis)
    // OK calls onPicked only when a day is selected and converts the UTC millis back to
    // yyyy-MM-dd; with no selection the dialog stays open.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                state.selectedDateMillis?.let { ms ->
                    onPicked(Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate().format(DateTimeFormatter.ISO_LOCAL_DATE))
                }
            }) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    ) { DatePicker(state = state) }
}

/**
 * Known kinds use their KINDS label, e.g. "pto" gives "PTO"; any other value is shown with its
 * first letter upper-cased, e.g. "comp" gives "Comp".
 */
private fun kindLabel(kind: String): String =
    KINDS.firstOrNull { it.first == kind }?.second ?: kind.replaceFirstChar { it.uppercase() }

/**
 * Equal start and end strings show a single date; otherwise both dates are shown with an arrow
 * between them.
 */
private fun dateRange(starts: String, ends: String): String =
    if (starts == ends) starts else "$starts → $ends"

/**
 * Drops the decimal part for whole numbers: 8.0 truncates to 8, equals itself, and gives "8",
 * while 7.5 truncates to 7, differs, and gives "7.5".
 */
private fun fmtHrs(h: Double): String {
    val whole = h.toLong()
    return if (h == whole.toDouble()) whole.toString() else h.toString()
}

/*
 * Lets a signed-in user register a phone number for SMS reminders through a two-step send-code and
 * verify-code exchange with a backend, then list, toggle and add reminders stored in Supabase
 * tables. NotificationsScreen drives the flow with a `step` string ("start", "code", "done") and
 * several state holders. Those holders are handed to loadState, resetSmsOptIn and saveReminder, so
 * functions outside the composable can write screen state. loadState runs on first composition and
 * again after a successful verify or toggle; it reads the user row to pick the step and only then
 * fetches reminders. AddReminderDialog turns a trigger kind, a time or offset, and a weekday set
 * into a NewReminder, and helpers format stored reminders for display.
 */
package com.tordelix.android.ui.screens

import android.util.Log
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.tordelix.core.supabase.DealerSupabase
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import java.util.TimeZone

/**
 * Declared with a getter, so DealerSupabase.backendBase is evaluated each time a request URL is
 * built rather than once when the file loads.
 */
private val API_BASE: String get() = DealerSupabase.backendBase("https://app.reminders.example")

/**
 * Offset values are in minutes. Chips show whole hours as hours, e.g. 120 becomes "2 hr", and the
 * rest as minutes.
 */
private val OFFSET_CHOICES = listOf(15, 30, 45, 60, 90, 120, 180, 240)

/**
 * Owns the HTTP client, the UI state and the three-step layout; the dialog is composed after the
 * Column so it appears over the screen.
 */
@Composable
fun NotificationsScreen() {
    val scope = rememberCoroutineScope()
    // remember keeps one client across recompositions; the DisposableEffect below closes it when
    // the screen leaves composition, and its key never changes, so it closes only once.
    val http = remember { HttpClient(OkHttp) }
    DisposableEffect(http) { onDispose { http.close() } }
    val keyboard = LocalSoftwareKeyboardController.current

    // Some states are kept as MutableState objects as well as delegated vars because top-level
    // functions such as loadState need the holders themselves to write into; a delegated var
    // cannot be passed that way.
    val phoneState = remember { mutableStateOf("") }
    var phone by phoneState
    var code by remember { mutableStateOf("") }
    val stepState = remember { mutableStateOf("start") } // start | code | done
    var step by stepState
    val errorState = remember { mutableStateOf<String?>(null) }
    var errorMsg by errorState
    // Shared by sending, verifying and the auto-submit guard, so only one request of either kind
    // shows as in flight.
    var loading by remember { mutableStateOf(false) }
    val optedInState = remember { mutableStateOf(false) }
    var optedIn by optedInState
    val remindersState = remember { mutableStateOf<List<SmsReminder>>(emptyList()) }
    val reminders by remindersState
    val showAddDialogState = remember { mutableStateOf(false) }
    var showAddDialog by showAddDialogState

    /// MARK: - Data

    suspend fun loadState() = loadState(phoneState, optedInState, stepState, remindersState)

    /// MARK: - Verification

    suspend fun verifyCode() {
        // verifyCode posts the entered code with the user's bearer token. Without an access token
        // nothing is sent and only loading is toggled, so the user sees no error.
        errorMsg = null
        loading = true
        try {
            val token = DealerSupabase.client.auth.currentAccessTokenOrNull()
            if (token != null) {
                val response = http.post("$API_BASE/api/mobile/sms-verify-check") {
                    headers { append(HttpHeaders.Authorization, "Bearer $token") }
                    contentType(ContentType.Application.Json)
                    setBody(
                        Json.encodeToString(
                            CheckVerifyBody.serializer(),
                            CheckVerifyBody(code),
                        ),
                    )
                }
                // step and optedIn are set before loadState so the UI switches at once; loadState
                // then overwrites them from the server row if that read succeeds.
                if (response.status == HttpStatusCode.OK) {
                    step = "done"
                    optedIn = true
                    loadState()
                } else {
                    Log.w("SMSVerify", "send failed: ${response.bodyAsText()}")
                    errorMsg = "Couldn't send the code. Check the number and try again."
                }
            }
        } catch (e: Throwable) {
            Log.w("SMSVerify", "send error", e)
            errorMsg = "Couldn't send the code. Check your connection and try again."
        } finally {
            // Runs on every path, including the no-token and exception paths, so the buttons
            // become enabled again.
            loading = false
        }
    }

    // Submit automatically once all six digits have been entered.
    LaunchedEffect(code, step) {
        // The effect is keyed on code and step, so it re-runs on each keystroke. Typing the sixth
        // digit of "12345" makes length 6 while step is "code", which triggers verification. The
        // !loading check stops a second verify from starting while one is in flight.
        if (step == "code" && code.length == 6 && !loading) {
            keyboard?.hide()
            verifyCode()
        }
    }

    // Unit key means this initial load happens once per entry into composition, not on
    // recomposition.
    LaunchedEffect(Unit) { loadState() }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Text("SMS reminders", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(8.dp))
        Text(
            "One-way reminders to your phone. Reply STOP to unsubscribe.",
            style = MaterialTheme.typography.bodySmall,
        )

        Spacer(Modifier.height(16.dp))

        // Any step value other than these three shows no panel, only the header and any error.
        when (step) {
            "start" -> {
                OutlinedTextField(
                    value = phone,
                    onValueChange = { phone = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Phone number") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                )
                Spacer(Modifier.height(12.dp))
                // The same request shape as verifyCode, but it posts the phone number to the send
                // endpoint and moves to the "code" step on 200. Enabled only when no request is
                // running and the phone field has a non-whitespace character.
                Button(
                    onClick = {
                        scope.launch {
                            errorMsg = null
                            loading = true
                            try {
                                val token = DealerSupabase.client.auth.currentAccessTokenOrNull()
                                if (token != null) {
                                    val response = http.post("$API_BASE/api/mobile/sms-verify-send") {
                                        headers { append(HttpHeaders.Authorization, "Bearer $token") }
                                        contentType(ContentType.Application.Json)
                                        setBody(
                                            Json.encodeToString(
                                                StartVerifyBody.serializer(),
                                                StartVerifyBody(phone),
                                            ),
                                        )
                                    }
                                    if (response.status == HttpStatusCode.OK) {
                                        step = "code"
                                    } else {
                                        Log.w("SMSVerify", "send failed: ${response.bodyAsText()}")
                                        errorMsg = "Couldn't send the code. Check the number and try again."
                                    }
                                }
                            } catch (e: Throwable) {
                                Log.w("SMSVerify", "send error", e)
                                errorMsg = "Couldn't send the code. Check your connection and try again."
                            } finally {
                                loading = false
                            }
                        }
                    },
                    enabled = !loading && phone.isNotBlank(),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(if (loading) "Sending…" else "Send verification code")
                }
            }
            "code" -> {
                Text("Code sent to $phone", style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(8.dp))
                // Keeps digits only and at most six of them, so pasting "12-34 567" yields
                // "123456".
                OutlinedTextField(
                    value = code,
                    onValueChange = { value -> code = value.filter(Char::isDigit).take(6) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("6-digit code") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.Top) {
                    // The manual Verify button accepts four or more digits, while the auto-submit
                    // above waits for exactly six.
                    Button(
                        onClick = {
                            scope.launch { verifyCode() }
                        },
                        enabled = !loading && code.length >= 4,
                    ) { Text(if (loading) "Verifying…" else "Verify") }
                    Spacer(Modifier.width(8.dp))
                    // Clearing code means that returning to the code step starts from an empty
                    // field.
                    TextButton(onClick = { step = "start"; code = "" }) { Text("Use a different number") }
                }
            }
            "done" -> {
                Text("Phone: $phone")
                Spacer(Modifier.height(8.dp))
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // Clears the opt-in on the server too, so the next loadState keeps
                            // the phone unverified.
                            resetSmsOptIn(stepState, optedInState, remindersState, errorState)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Remove / change phone") }

                Spacer(Modifier.height(20.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Reminders", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.weight(1f))
                    // Only flips the flag; the dialog itself is composed outside the Column at the
                    // end of this function.
                    TextButton(onClick = { showAddDialog = true }) { Text("Add") }
                }

                // Rows appear in the order loadState fetched them, ascending by time_of_day.
                for (r in reminders) {
                    ListItem(
                        headlineContent = { Text(labelFor(r.kind)) },
                        supportingContent = { Text(scheduleDescription(r)) },
                        trailingContent = {
                            Switch(
                                checked = r.enabled,
                                onCheckedChange = { on ->
                                    scope.launch {
                                        // checked comes from r.enabled, which is never flipped
                                        // locally, so the switch changes only after this update
                                        // and the reload succeed. A failed update is logged and
                                        // the switch stays as it was.
                                        runCatching {
                                            DealerSupabase.client.postgrest["user_sms_reminders"]
                                                .update(ReminderEnabledPatch(enabled = on)) {
                                                    // Restricts the update to the one reminder row whose
                                                    // switch was tapped.
                                                    filter { eq("id", r.id) }
                                                }
                                            loadState()
                                        }.onFailure { error ->
                                            Log.w("SMSReminders", "toggle failed", error)
                                        }
                                    }
                                },
                            )
                        },
                    )
                }
                // Shown under the list area when the last fetch returned no rows, or when none has
                // run yet.
                if (reminders.isEmpty()) {
                    Text(
                        "No reminders yet. Tap Add to create one.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }

        // Visible under whichever step is shown; each send or verify attempt clears it first.
        if (errorMsg != null) {
            Spacer(Modifier.height(12.dp))
            Text(errorMsg!!, color = MaterialTheme.colorScheme.error)
        }
    }

    // onSave does not reset showAddDialog itself. Whether the dialog closes after Save is left to
    // saveReminder, which receives showAddDialogState.
    if (showAddDialog) {
        AddReminderDialog(
            onDismiss = { showAddDialog = false },
            onSave = { newReminder ->
                scope.launch {
                    saveReminder(showAddDialogState, newReminder, phoneState, optedInState, stepState, remindersState)
                }
            },
        )
    }
}

/**
 * Refreshes screen state from Supabase in two best-effort phases and writes results straight into
 * the holders passed in.
 */
internal suspend fun loadState(
    phone: MutableState<String>,
    optedIn: MutableState<Boolean>,
    step: MutableState<String>,
    reminders: MutableState<List<SmsReminder>>,
) {
    // With no signed-in user, nothing is queried and every holder keeps its current value.
    val uid = DealerSupabase.client.auth.currentUserOrNull()?.id
        ?: return

    // An empty result makes first() throw; runCatching swallows that like any network or decode
    // error, so phone, optedIn and step keep their prior values.
    runCatching {
        val rows = DealerSupabase.client.postgrest["users"]
            .select(columns = Columns.list("sms_phone,sms_opt_in_at,sms_opt_out_at")) {
                filter { eq("id", uid) }
                limit(1)
            }
            .decodeList<UserRow>()
        val row = rows.first()
        phone.value = row.sms_phone ?: ""
        // Opted in only when an opt-in time exists and no opt-out time does. A row with both
        // timestamps set gives false, which sends step back to "start".
        optedIn.value = row.sms_opt_in_at != null && row.sms_opt_out_at == null
        step.value = if (!optedIn.value) "start" else "done"
    }.onFailure { /* best-effort */ }

    // Uses optedIn as it stands after the first phase, which may be the earlier value if that
    // phase failed. When not opted in, reminders keeps whatever it already held.
    if (!optedIn.value) return

    runCatching {
        // Ascending time_of_day puts shift-based reminders, which the dialog saves as "00:00:00",
        // ahead of fixed-time ones.
        val rs = DealerSupabase.client.postgrest["user_sms_reminders"]
            .select { order("time_of_day", Order.ASCENDING) }
            .decodeList<SmsReminder>()
        reminders.value = rs
    }.onFailure { /* best-effort */ }
}

/// MARK: - Add reminder dialog

@Composable
private fun AddReminderDialog(
    onDismiss: () -> Unit,
    onSave: (NewReminder) -> Unit,
) {
    // The defaults open the dialog on a fixed 08:00 reminder, with a 60-minute offset ready and
    // days 1–5, which are Mo–Fr in the index scheme where 0 is Su.
    var triggerKind by remember { mutableStateOf("fixed_time") }
    var time by remember { mutableStateOf("08:00") }
    var offsetMinutes by remember { mutableStateOf(60) }
    var days by remember { mutableStateOf(setOf(1, 2, 3, 4, 5)) }
    // Captured once per dialog from the device's default zone ID and sent with the reminder.
    val tz = remember { TimeZone.getDefault().id }

    // Save maps triggerKind to the stored kind: shift_pre becomes shift_start, shift_post becomes
    // clock_out_check, shift_break becomes break_reminder, and fixed_time becomes custom. A fixed
    // time gets seconds appended ("08:00" becomes "08:00:00") and a null offset. Shift kinds store
    // "00:00:00" with the chosen offset. The time text is not checked here, and days are sent
    // sorted.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    val dows = days.sorted()
                    val kind = when (triggerKind) {
                        "shift_pre" -> "shift_start"
                        "shift_post" -> "clock_out_check"
                        "shift_break" -> "break_reminder"
                        else -> "custom"
                    }
                    onSave(
                        NewReminder(
                            kind = kind,
                            time_of_day = if (triggerKind == "fixed_time") "$time:00" else "00:00:00",
                            days_of_week = dows,
                            timezone = tz,
                            trigger_kind = triggerKind,
                            offset_minutes = if (triggerKind == "fixed_time") null else offsetMinutes,
                        ),
                    )
                },
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("New reminder") },
        text = {
            Column {
                Text("When", style = MaterialTheme.typography.labelLarge)
                Spacer(Modifier.height(4.dp))
                // Each option compares against the single triggerKind value, so exactly one radio
                // is selected at a time.
                KindOption("At a specific time", triggerKind == "fixed_time") { triggerKind = "fixed_time" }
                KindOption("Before my shift starts", triggerKind == "shift_pre") { triggerKind = "shift_pre" }
                KindOption("After my shift ends", triggerKind == "shift_post") { triggerKind = "shift_post" }
                KindOption("While I'm on shift (break)", triggerKind == "shift_break") { triggerKind = "shift_break" }

                Spacer(Modifier.height(12.dp))
                // Switching kinds hides one input but keeps both time and offsetMinutes, so
                // switching back restores the earlier entry.
                if (triggerKind == "fixed_time") {
                    OutlinedTextField(
                        value = time,
                        onValueChange = { time = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Time (HH:MM)") },
                        singleLine = true,
                    )
                } else {
                    Text("Offset (minutes)", style = MaterialTheme.typography.labelLarge)
                    Spacer(Modifier.height(4.dp))
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState())
                    ) {
                        // A single-choice group, because each chip is selected only when it equals
                        // offsetMinutes; the row scrolls horizontally because eight chips may not
                        // fit.
                        for (n in OFFSET_CHOICES) {
                            FilterChip(
                                selected = offsetMinutes == n,
                                onClick = { offsetMinutes = n },
                                label = { Text(if (n % 60 != 0) "$n min" else "${n / 60} hr") },
                                modifier = Modifier.padding(end = 6.dp),
                            )
                        }
                    }
                }

                Spacer(Modifier.height(12.dp))
                Text("Days", style = MaterialTheme.typography.labelLarge)
                Spacer(Modifier.height(4.dp))
                Row(modifier = Modifier.fillMaxWidth()) {
                    // The index is the stored day number, 0 = Su to 6 = Sa, matching daysLabel.
                    // Tapping toggles membership, so every day can be deselected, which saves an
                    // empty list.
                    listOf("Su", "Mo", "Tu", "We", "Th", "Fr", "Sa").forEachIndexed { idx, label ->
                        FilterChip(
                            selected = idx in days,
                            onClick = { days = if (idx in days) days - idx else days + idx },
                            label = { Text(label) },
                            modifier = Modifier.padding(end = 4.dp),
                        )
                    }
                }
            }
        },
    )
}

/**
 * Only the RadioButton handles clicks; tapping the label text does nothing.
 */
@Composable
private fun KindOption(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onClick)
        Text(label, modifier = Modifier.padding(start = 4.dp))
    }
}

/// MARK: - Helpers

private fun labelFor(kind: String): String = when (kind) {
    "shift_start" -> "Shift start"
    "clock_in_check" -> "Clock-in check"
    "clock_out_check" -> "Clock-out check"
    "break_reminder" -> "Break"
    else -> "Custom"
}

/**
 * Shift-based kinds show the offset, with a null offset shown as 0. For example, "60 min before
 * each scheduled shift · Mo Tu We Th Fr". Other kinds show the first five characters of
 * time_of_day, so "08:00:00" becomes "08:00".
 */
private fun scheduleDescription(r: SmsReminder): String {
    val days = daysLabel(r.days_of_week)
    return when (r.trigger_kind) {
        "shift_pre" -> "${r.offset_minutes ?: 0} min before each scheduled shift · $days"
        "shift_post" -> "${r.offset_minutes ?: 0} min after each scheduled shift · $days"
        "shift_break" -> "${r.offset_minutes ?: 0} min into each scheduled shift · $days"
        else -> "${r.time_of_day.take(5)} · $days"
    }
}

/**
 * Expects day numbers 0–6 as indices into the labels; sorting gives Sunday-first order, and an
 * empty list gives an empty string.
 */
private fun daysLabel(days: List<Int>): String {
    val labels = listOf("Su", "Mo", "Tu", "We", "Th", "Fr", "Sa")
    return days.sorted().joinToString(" ") { labels[it] }
}

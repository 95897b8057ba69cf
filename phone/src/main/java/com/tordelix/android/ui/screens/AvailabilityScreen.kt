/*
 * Shows the signed-in user's availability windows for each of the seven weekdays, and lets the
 * user add, edit or delete them through dialogs that write through the repositories.
 * AvailabilityScreen keeps three pieces of state: the loaded window list, an optional editing pair
 * and an optional pendingDelete window. The editing pair opens WindowEditor and pendingDelete
 * opens a confirmation dialog. After each successful save or delete the screen calls reload, which
 * fetches the list again, so the screen never patches its list by hand. WindowEditor keeps its own
 * draft start, end and availability values and opens TimePickerSheet for one field at a time.
 * Errors are reported through the snackbar.
 */
package com.tordelix.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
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
import androidx.compose.ui.unit.dp
import com.tordelix.core.model.UserAvailability
import com.tordelix.core.model.UserAvailabilityInput
import com.tordelix.core.repository.AvailabilityRepository
import com.tordelix.core.repository.UserRepository
import com.tordelix.core.schedule.Availability
import com.tordelix.core.supabase.DealerSupabase
import io.github.jan.supabase.gotrue.auth
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AvailabilityScreen(onBack: () -> Unit) {
    // Each repository is created once per composition, so recomposition does not build a new
    // instance.
    val availabilityRepository = remember { AvailabilityRepository() }
    val userRepository = remember { UserRepository() }
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }

    var orgId by remember { mutableStateOf<String?>(null) }
    var windows by remember { mutableStateOf<List<UserAvailability>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // Holds the weekday and the window being edited. A null window means a new one is being added,
    // and a null pair means no editor is open.
    var editing by remember { mutableStateOf<Pair<Int, UserAvailability?>?>(null) }
    // A non-null value opens the delete confirmation for that window.
    var pendingDelete by remember { mutableStateOf<UserAvailability?>(null) }

    // Loads the org of the signed-in user and their windows; a failed list load shows an error.
    suspend fun reload() {
        // With no signed-in user the function returns here, before anything else runs, so orgId,
        // windows and loading keep their current values.
        val uid = DealerSupabase.client.auth.currentUserOrNull()?.id ?: return
        // orgId stays null if me() gives no user or the user has no org, and saving then shows
        // "Not signed in".
        orgId = userRepository.me()?.orgId
        // A failed list load keeps the windows shown so far and says why.
        windows = runCatching { availabilityRepository.listFor(uid) }.getOrElse {
            // showSnackbar suspends until the message is dismissed, so it runs in its own
            // coroutine and reload can go on to clear loading.
            scope.launch { snackbar.showSnackbar(it.message ?: "Could not load") }
            windows
        }
        // Cleared after both the success and the failure path, so the list replaces the spinner
        // even when loading failed.
        loading = false
    }

    // The Unit key runs the first load once, when the screen enters composition, and not again on
    // recomposition.
    LaunchedEffect(Unit) {
        reload()
    }

    // Rebuilt only when windows changes. Weekdays with no windows have no key in the map, which is
    // why the lookup below falls back to orEmpty.
    val grouped = remember(windows) { windows.groupBy { it.weekday } }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Availability") }, navigationIcon = { IconButton(onClick = onBack) { Text("<") } }) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        if (loading) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item {
                    Text(
                        "Set the windows you can be scheduled. Empty days are unavailable by default.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // All seven weekdays 0 through 6 get a card in that order, whether or not they
                // have windows, so the user can add a window to an empty day.
                items((0..6).toList()) { weekday ->
                    DayCard(
                        weekday = weekday,
                        windows = grouped[weekday].orEmpty(),
                        onAdd = { editing = weekday to null },
                        onEdit = { w -> editing = weekday to w },
                        onDelete = { w -> pendingDelete = w },
                    )
                }
            }
        }
    }

    // The pair holds the weekday and either null, when adding, or the window being edited, whose
    // id is the one updated.
    editing?.let { (weekday, target) ->
        WindowEditor(
            weekday = weekday, availability = target,
            onDismiss = { editing = null },
            onSubmit = { day, s, e, avail ->
                val uid = DealerSupabase.client.auth.currentUserOrNull()?.id
                val org = orgId
                if (uid == null || org == null) {
                    // The early return leaves the editor open, so the user's input stays in place
                    // while the message shows.
                    scope.launch { snackbar.showSnackbar("Not signed in") }
                    return@WindowEditor
                }
                scope.launch {
                    // Both the add and the update path are wrapped, so any exception from the
                    // repository becomes a snackbar message and does not crash the scope.
                    runCatching {
                        // A new window is added; an existing one is updated in place.
                        if (target == null) availabilityRepository.add(
                            UserAvailabilityInput(orgId = org, userId = uid, weekday = day,
                            startMin = s, endMin = e, isAvailable = avail),
                        ) else availabilityRepository.update(target.id, uid, day, s, e, avail)
                    }.onSuccess {
                        // The editor is closed before the list is fetched again, and only on
                        // success, so a failed save keeps the dialog and its values open.
                        editing = null
                        reload()
                    }.onFailure { snackbar.showSnackbar(it.message ?: "Could not save") }
                }
            },
        )
    }

    // The dialog text shows the weekday name and time range, so the user can see which window will
    // be removed.
    pendingDelete?.let { target ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text("Delete availability?") },
            text = { Text("${Availability.weekdayName(target.weekday)} ${Availability.formatWindow(target.startMin, target.endMin)}?") },
            confirmButton = {
                TextButton(
                    onClick = {
                        val uid = DealerSupabase.client.auth.currentUserOrNull()?.id
                        pendingDelete = null
                        if (uid != null) {
                            // pendingDelete was already cleared, so the dialog closes at once
                            // whatever the outcome. If there is no user, the click only closes the
                            // dialog.
                            scope.launch {
                                runCatching {
                                    // The call passes the user id along with the window id. On
                                    // success the list is fetched again, and on failure the
                                    // message appears in the snackbar.
                                    availabilityRepository.delete(target.id, uid)
                                }.onSuccess { reload() }
                                    .onFailure { snackbar.showSnackbar(it.message ?: "Could not delete") }
                            }
                        }
                    },
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("Cancel") } },
        )
    }
}

/**
 * Draws one weekday card: a title row with an add button, then either an "Unavailable" placeholder
 * or one row per window with edit and delete buttons. The card only reports clicks through its
 * callbacks and holds no state of its own.
 */
@Composable
internal fun DayCard(
    weekday: Int,
    windows: List<UserAvailability>,
    onAdd: () -> Unit,
    onEdit: (UserAvailability) -> Unit,
    onDelete: (UserAvailability) -> Unit,
) {
    Card {
        Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(Availability.weekdayName(weekday), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                TextButton(onClick = onAdd) { Text("+ Add") }
            }
            // A day with no windows at all reads "Unavailable". This is different from a window
            // whose isAvailable flag is false, which is listed with a warning line under its
            // times.
            if (windows.isEmpty()) {
                Text("Unavailable", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                windows.forEach { w ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(Availability.formatWindow(w.startMin, w.endMin), style = MaterialTheme.typography.bodyMedium)
                            if (!w.isAvailable) {
                                Text(
                                    "Marked unavailable",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.error,
                                )
                            }
                        }
                        // Both buttons pass the row's own window object, so the caller knows which
                        // entry to edit or delete.
                        IconButton(onClick = { onEdit(w) }) { Text("Edit") }
                        IconButton(onClick = { onDelete(w) }) { Text("Delete") }
                    }
                }
            }
        }
    }
}

@Composable
private fun WindowEditor(
    weekday: Int,
    availability: UserAvailability?,
    onDismiss: () -> Unit,
    onSubmit: (Int, Int, Int, Boolean) -> Unit,
) {
    // A new window starts with startMin 9 * 60 = 540 and endMin 17 * 60 = 1020. When editing, the
    // window's stored values are used instead. They are read only when the dialog first enters
    // composition.
    var startMin by remember { mutableStateOf(availability?.startMin ?: 9 * 60) }
    var endMin by remember { mutableStateOf(availability?.endMin ?: 17 * 60) }
    var isAvailable by remember { mutableStateOf(availability?.isAvailable ?: true) }
    // "start" while the start time is being picked, any other value for the end time
    var pickerFor by remember { mutableStateOf<String?>(null) }

    // Recomputed on every recomposition, so the error text and the Save button's enabled state
    // follow each change the picker makes.
    val isValid = Availability.isValidWindow(startMin, endMin)

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("${Availability.weekdayName(weekday)} hours") },
        text = {
            Column {
                // The field is read-only and its change handler does nothing, so the picker dialog
                // is the only way to change the time.
                OutlinedTextField(value = Availability.formatMinutes(startMin), onValueChange = {},
                    readOnly = true, label = { Text("Start time") },
                    trailingIcon = { IconButton(onClick = { pickerFor = "start" }) { Text("Pick") } },
                    modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(value = Availability.formatMinutes(endMin), onValueChange = {},
                    readOnly = true, label = { Text("End time") },
                    trailingIcon = { IconButton(onClick = { pickerFor = "end" }) { Text("Pick") } },
                    modifier = Modifier.fillMaxWidth())
                if (!isValid) {
                    Spacer(Modifier.height(4.dp))
                    Text("End must be after start.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                }
                Spacer(Modifier.height(8.dp))
                // Tapping the label row flips the flag just as the checkbox does.
                Row(modifier = Modifier.clickable { isAvailable = !isAvailable },
                    verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = isAvailable, onCheckedChange = { isAvailable = it })
                    Text("Available during this window")
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onSubmit(weekday, startMin, endMin, isAvailable) }, enabled = isValid) {
                Text("Save")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )

    // The picker starts from the value of the field it edits and is drawn over the editor dialog.
    pickerFor?.let { which ->
        val initial = if (which == "start") startMin else endMin
        TimePickerSheet(
            initial,
            {
                // The picked value goes to the field that opened the picker, and the picker then
                // closes. Cancel closes it without changing anything.
                if (which == "start") startMin = it else endMin = it
                pickerFor = null
            },
            { pickerFor = null },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TimePickerSheet(initialMinutes: Int, onPicked: (Int) -> Unit, onDismiss: () -> Unit) {
    // The picker starts at the hour and minute taken from the stored value. Setting is24Hour to
    // false only sets the 12-hour dial shown to the user.
    val state = rememberTimePickerState(
        initialHour = Availability.hourOf(initialMinutes),
        initialMinute = Availability.minuteOf(initialMinutes),
        is24Hour = false,
    )
    AlertDialog(
        onDismissRequest = onDismiss,
        text = { TimePicker(state = state) },
        confirmButton = { TextButton(onClick = { onPicked(Availability.toMinutes(state.hour, state.minute)) }) { Text("OK") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

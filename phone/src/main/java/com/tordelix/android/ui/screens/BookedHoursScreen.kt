/*
 * Lets the signed-in user list, add, edit and delete their flagged-hours entries. All screen state
 * lives in remembered MutableState holders: org, home site, entries, loading, form and pending
 * delete. These holders are passed into the load, save and delete helpers, which write results
 * back into them so the UI recomposes. reloadBookedHours fills the state on first composition, the
 * form submit runs SaveEntry in a coroutine, and the delete dialog runs deleteFlaggedHours. Both
 * actions need the current user id from the Supabase auth client.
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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

import com.tordelix.core.model.FlaggedHours
import com.tordelix.core.repository.FlaggedHoursRepository
import com.tordelix.core.repository.UserRepository
import com.tordelix.core.supabase.DealerSupabase

import io.github.jan.supabase.gotrue.auth

import java.time.LocalDate

import kotlinx.coroutines.launch

/**
 * Flagged (booked) hours of the signed-in user: list, add, edit and delete.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BookedHoursScreen(onBack: () -> Unit) {
    // The repositories are remembered, so each is created once for as long as the screen stays
    // composed.
    val repo = remember { FlaggedHoursRepository() }
    val userRepo = remember { UserRepository() }
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }

    // orgId and defaultSiteId stay null until reloadBookedHours sets them. A submit while orgId is
    // null shows "Not signed in".
    val orgId = remember { mutableStateOf<String?>(null) }
    val defaultSiteId = remember { mutableStateOf<String?>(null) }
    val entries = remember { mutableStateOf<List<FlaggedHours>>(emptyList()) }
    // loading starts true, so the spinner shows until the first reload finishes.
    val loading = remember { mutableStateOf(true) }
    val showForm = remember { mutableStateOf(false) }
    // Null while adding; the entry being edited otherwise.
    val editing = remember { mutableStateOf<FlaggedHours?>(null) }
    val pendingDelete = remember { mutableStateOf<FlaggedHours?>(null) }

    // The Unit key makes the load run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        reloadBookedHours(userRepo, orgId, defaultSiteId, repo, entries, loading)
    }

    // The floating button clears editing before opening the form, so it always opens as a new
    // entry.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Booked hours") },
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
                text = { Text("Book hours") },
                icon = { Icon(Icons.Default.Add, contentDescription = null) },
                onClick = {
                    editing.value = null
                    showForm.value = true
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
        ) {
            // The branches are checked in order, so the spinner wins over the empty message while
            // loading.
            when {
                loading.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                entries.value.isEmpty() -> Text(
                    "No booked hours yet. Tap “Book hours” to add a job.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                else -> {
                    val items = entries.value
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Keyed by id, so a row keeps its identity when the list reloads.
                        items(
                            count = items.size,
                            key = ItemKeyAt({ it.id }, items),
                            contentType = ItemContentTypeAt({ null }, items),
                        ) { index ->
                            EntryItemContent(items, editing, showForm, pendingDelete)(this, index)
                        }
                    }
                }
            }
        }
    }

    // EntryForm is composed only while showForm holds. Its remembered fields therefore start fresh
    // from editing.value each time the form opens.
    if (showForm.value) {
        EntryForm(
            entry = editing.value,
            onDismiss = { showForm.value = false },
            onSubmit = { workOrder, vin, hours, date, note ->
                val uid = DealerSupabase.client.auth.currentUserOrNull()?.id
                val org = orgId.value
                if (uid != null && org != null) {
                    // The save runs in the screen's coroutine scope, so leaving the screen cancels
                    // it.
                    scope.launch {
                        SaveEntry(
                            editing, repo, org, uid, workOrder, vin, hours, date, note,
                            defaultSiteId, showForm, userRepo, orgId, entries, loading, snackbar,
                        )()
                    }
                } else scope.launch { snackbar.showSnackbar("Not signed in") }
            },
        )
    }

    // The dialog shows while pendingDelete holds an entry. target keeps that entry after
    // pendingDelete is cleared on confirm.
    pendingDelete.value?.let { target ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            title = { Text("Delete booked hours?") },
            text = { Text("Work order ${target.workOrder} on ${target.occurredOn}?") },
            confirmButton = {
                TextButton(
                    onClick = {
                        val uid = DealerSupabase.client.auth.currentUserOrNull()?.id
                        pendingDelete.value = null
                        if (uid != null) scope.launch {
                            // The delete runs only when a user id was found; otherwise confirming
                            // just closes the dialog.
                            deleteFlaggedHours(repo, target, uid, userRepo, orgId, defaultSiteId, entries, loading, snackbar)
                        }
                    },
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { pendingDelete.value = null }) { Text("Cancel") } },
        )
    }
}

/**
 * Loads the user's org and home site (both stamped on new entries) and their recent entries. A
 * failed list load shows no entries.
 */
internal suspend fun reloadBookedHours(
    userRepo: UserRepository,
    orgId: MutableState<String?>,
    defaultSiteId: MutableState<String?>,
    repo: FlaggedHoursRepository,
    entries: MutableState<List<FlaggedHours>>,
    loading: MutableState<Boolean>,
) {
    // With no signed-in user, the function returns and leaves every state holder as it was.
    val uid = DealerSupabase.client.auth.currentUserOrNull()?.id ?: return
    // A failed profile fetch leaves orgId and defaultSiteId unchanged, while a null profile sets
    // both to null.
    runCatching { userRepo.me() }.onSuccess { me ->
        orgId.value = me?.orgId
        defaultSiteId.value = me?.defaultSiteId
    }
    entries.value = runCatching { repo.recentFor(uid) }.getOrDefault(emptyList())
    // loading is cleared after both loads, whether or not they failed.
    loading.value = false
}

@Composable
internal fun EntryRow(entry: FlaggedHours, onEdit: () -> Unit, onDelete: () -> Unit) {
    Card {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the details take the free width, so the Edit and Delete buttons stay
            // at the end of the row.
            Column(Modifier.weight(1f)) {
                Text("WO ${entry.workOrder}", style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
                // Hours print with Double's toString, so 1.5 shows as "1.5 h" and 2.0 as "2.0 h".
                Text(
                    "${entry.occurredOn} · ${entry.flaggedHours} h",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // A blank VIN or note is left out.
                entry.vehicleVin?.takeIf { it.isNotBlank() }?.let {
                    Text("VIN $it", style = MaterialTheme.typography.bodySmall)
                }
                entry.note?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall)
                }
            }
            TextButton(onClick = onEdit) { Text("Edit") }
            TextButton(onClick = onDelete) { Text("Delete") }
        }
    }
}

@Composable
private fun EntryForm(
    entry: FlaggedHours?,
    onDismiss: () -> Unit,
    onSubmit: (workOrder: String, vin: String, hours: Double, date: String, note: String) -> Unit,
) {
    // An edit starts from the entry's values; a new entry is dated today.
    var workOrder by remember { mutableStateOf(entry?.workOrder ?: "") }
    var vin by remember { mutableStateOf(entry?.vehicleVin ?: "") }
    // An edit pre-fills the hours the same way, for example "2.0".
    var hoursText by remember { mutableStateOf(entry?.flaggedHours?.toString() ?: "") }
    // A new entry gets today's date in the device's default zone, in ISO yyyy-MM-dd form.
    var date by remember { mutableStateOf(entry?.occurredOn ?: LocalDate.now().toString()) }
    var note by remember { mutableStateOf(entry?.note ?: "") }
    val showDatePicker = remember { mutableStateOf(false) }

    // A work order and a number of hours above zero are needed to save.
    val hours = hoursText.trim().toDoubleOrNull()
    // The hours text is trimmed and must parse as a positive number. " 1.5 " enables Save, while
    // "0", "-2", "abc" or a blank field disable it. On submit, the text fields are trimmed and the
    // date is passed as set.
    val canSave = workOrder.isNotBlank() && hours != null && hours > 0

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = canSave,
                onClick = { onSubmit(workOrder.trim(), vin.trim(), hours ?: return@TextButton, date, note.trim()) },
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(if (entry == null) "Book hours" else "Edit booked hours") },
        text = {
            Column {
                OutlinedTextField(
                    value = workOrder,
                    onValueChange = { workOrder = it },
                    label = { Text("Work order") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = vin,
                    onValueChange = { vin = it },
                    label = { Text("VIN (optional)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = hoursText,
                    onValueChange = { hoursText = it },
                    label = { Text("Flagged hours") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The date field has an empty onValueChange and is read-only, so typing cannot
                // change it.
                Spacer(Modifier.height(8.dp))
                // The date changes only through the picker.
                OutlinedTextField(
                    value = date,
                    onValueChange = {},
                    readOnly = true,
                    label = { Text("Date") },
                    trailingIcon = { DatePickerButton(showDatePicker) },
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

    // Picking a date sets it and closes the picker, and dismissing only closes it.
    if (showDatePicker.value) {
        DatePickerSheet(
            initial = date,
            onPicked = {
                date = it
                showDatePicker.value = false
            },
            onDismiss = { showDatePicker.value = false },
        )
    }
}

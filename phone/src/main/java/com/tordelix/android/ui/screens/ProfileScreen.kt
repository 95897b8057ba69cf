/*
 * Builds the profile screen, which loads the current user once, shows the profile through a
 * Scaffold, and runs the account-deletion and problem-report dialogs. ProfileScreen owns every
 * piece of UI state as a remembered MutableState and passes those same objects to the content and
 * helper functions. Changes made there recompose this screen and can open its dialogs. The
 * coroutine work starts from the screen's remembered scope. Deletion calls AuthRepository and then
 * either calls onSignedOut or resets the spinner flag and shows a snackbar.
 */
package com.tordelix.android.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tordelix.core.model.DlUser
import com.tordelix.core.repository.AuthRepository
import com.tordelix.core.repository.UserRepository
import kotlinx.coroutines.launch

/**
 * Only onSignedOut is required; the other navigation callbacks default to no-ops, so their actions
 * do nothing unless a caller supplies them.
 */
@Composable
fun ProfileScreen(
    onSignedOut: () -> Unit,
    onOpenNotifications: () -> Unit = {},
    onOpenTimeOff: () -> Unit = {},
    onOpenAvailability: () -> Unit = {},
    onOpenOpenShifts: () -> Unit = {},
    onOpenKiosk: () -> Unit = {},
) {
    // remember keeps one repository instance across recompositions instead of building a new one
    // each time the screen redraws.
    val authRepo = remember { AuthRepository() }
    val userRepo = remember { UserRepository() }
    // Coroutines launched from this scope are cancelled when ProfileScreen leaves the composition.
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val meState = remember { mutableStateOf<DlUser?>(null) }
    // The delegated var reads and writes meState itself, so assigning it here updates every
    // function that was handed meState.
    var me by meState
    val showDeleteConfirmState = remember { mutableStateOf(false) }
    var showDeleteConfirm by showDeleteConfirmState
    val isDeletingState = remember { mutableStateOf(false) }
    var isDeleting by isDeletingState

    val showReportState = remember { mutableStateOf(false) }
    var showReport by showReportState

    // Loading the profile is best effort; failures leave it empty.
    LaunchedEffect(Unit) {
        // If me() throws, me stays null, so the headline and API status show "—" and the pay type
        // shows "Hourly".
        runCatching { me = userRepo.me() }
    }

    // The Scaffold's inner padding is passed to the content so it is laid out inside the
    // Scaffold's bounds.
    Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { padding ->
        ProfileScreenContent(
            padding, onOpenTimeOff, onOpenAvailability, onOpenOpenShifts, onOpenNotifications, onOpenKiosk, scope, authRepo,
            onSignedOut, meState, showReportState, isDeletingState, showDeleteConfirmState
        )
    }

    // The confirm button clears the dialog flag and sets isDeleting before launching, so the
    // dialog closes and the busy state shows at once, before the suspend call returns.
    if (showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            title = { Text(S.ADMIN_DELETE_ACCOUNT) },
            text = {
                Text(S.ADMIN_DELETE_ACCOUNT_DESC)
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDeleteConfirm = false
                        isDeleting = true
                        scope.launch {
                            // isDeletingState is passed as the holder rather than its value, so
                            // deleteAccount can reset the flag after a failure.
                            deleteAccount(authRepo, onSignedOut, snackbar, isDeletingState)
                        }
                    },
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) { Text(S.DELETE) }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = false }) { Text(S.CANCEL) }
            },
        )
    }

    // The flag is cleared before the report is launched, so the dialog leaves the composition and
    // its fields start empty the next time it opens.
    if (showReport) {
        ReportProblemDialog(
            onDismiss = { showReport = false },
            onSubmit = { kind, subject, description ->
                showReport = false
                scope.launch { submitReport(snackbar, authRepo, kind, subject, description) }
            },
        )
    }
}

/**
 * Deletes the account (rpc delete_user_account, which also signs out), then leaves for the login
 * screen. A failure clears the spinner and shows the error in the snackbar.
 */
internal suspend fun deleteAccount(
    auth: AuthRepository,
    onSignedOut: () -> Unit,
    snackbar: SnackbarHostState,
    isDeleting: MutableState<Boolean>,
) {
    // isDeleting is reset only on failure; on success control passes straight to onSignedOut.
    runCatching { auth.deleteAccount() }
        .onSuccess { onSignedOut() }
        .onFailure { e ->
            isDeleting.value = false
            // showSnackbar suspends until the snackbar is dismissed or times out. An exception
            // with a null message yields "Couldn't delete account: try again."
            snackbar.showSnackbar("Couldn't delete account: ${e.message ?: "try again."}")
        }
}

/** The profile rows: name, e-mail, pay type and whether the backend answered. */
@Composable
internal fun ProfileHeadline(me: MutableState<DlUser?>) = Text(me.value?.fullName ?: "—")

/**
 * The e-mail falls back to the auth session's current e-mail when the profile is not loaded or has
 * no e-mail, and to an empty string after that.
 */
@Composable
internal fun ProfileSupporting(auth: AuthRepository, me: MutableState<DlUser?>) =
    Text(me.value?.email ?: auth.currentUserEmail() ?: "")

/**
 * Comparing with true treats a null profile or a null flag as not flat rate, so the row reads
 * "Hourly" until a flat-rate user loads.
 */
@Composable
internal fun ProfilePayType(me: MutableState<DlUser?>) =
    Text(if (me.value?.isFlatRate == true) "Flat rate" else "Hourly")

/**
 * Shows "Connected" only once me() has returned and been stored, because me is assigned nothing
 * else here.
 */
@Composable
internal fun ProfileApiStatus(me: MutableState<DlUser?>) = Text(if (me.value != null) "Connected" else "—")

/** The texts of the profile dialogs. */
internal object S {
    const val ADMIN_DELETE_ACCOUNT = "Delete account?"
    const val ADMIN_DELETE_ACCOUNT_DESC =
        "Permanently deletes your TordeLix account, time records, and messages. This cannot be undone."
    const val DELETE = "Delete"
    const val CANCEL = "Cancel"
    const val REPORT_PROBLEM_TITLE = "Report a problem"
    const val REPORT_PROBLEM_BUG = "Bug"
    const val REPORT_PROBLEM_FEATURE = "Feature"
    const val REPORT_PROBLEM_SUBJECT = "Subject"
    const val REPORT_PROBLEM_DESCRIPTION = "Description"
    const val REPORT_PROBLEM_SUBMIT = "Submit"
}

/** Dialog for reporting a problem: report type, subject and description. */
@Composable
private fun ReportProblemDialog(
    onDismiss: () -> Unit,
    onSubmit: (type: String, subject: String, description: String) -> Unit,
) {
    // "bug" matches the first segment's key, so the Bug button starts selected.
    var type by remember { mutableStateOf("bug") }
    var subject by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }

    // Submit is enabled only when subject and description are both non-blank, and both are trimmed
    // before onSubmit. For example, "  crash " is sent as "crash".
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(S.REPORT_PROBLEM_TITLE) },
        text = {
            Column {
                SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                    // Each pair holds the key stored in type and the label shown on the button.
                    // itemShape(i, 2) gives the first and last of the two buttons their outer
                    // corner shapes.
                    listOf("bug" to S.REPORT_PROBLEM_BUG, "feature" to S.REPORT_PROBLEM_FEATURE).forEachIndexed { i, (value, label) ->
                        SegmentedButton(
                            selected = type == value,
                            onClick = { type = value },
                            shape = SegmentedButtonDefaults.itemShape(i, 2),
                            label = { Text(label) },
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = subject,
                    onValueChange = { subject = it },
                    label = { Text(S.REPORT_PROBLEM_SUBJECT) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                // The description field grows from three to six visible lines; longer text scrolls
                // inside the field.
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    label = { Text(S.REPORT_PROBLEM_DESCRIPTION) },
                    minLines = 3,
                    maxLines = 6,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = subject.isNotBlank() && description.isNotBlank(),
                onClick = { onSubmit(type, subject.trim(), description.trim()) },
            ) { Text(S.REPORT_PROBLEM_SUBMIT) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(S.CANCEL) } },
    )
}

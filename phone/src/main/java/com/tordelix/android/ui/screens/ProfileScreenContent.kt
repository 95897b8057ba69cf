/*
 * Lays out the profile screen as one column: a title, three rows about the signed-in user,
 * navigation rows, a sign-out button and, at the bottom, the delete-account button with its
 * warning. All state belongs to the caller and arrives as MutableState holders. This composable
 * only reads them or sets the two dialog flags to true. Navigation and sign-out completion are
 * reported through the callback lambdas, and sign-out runs as a coroutine in the supplied scope.
 */
package com.tordelix.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.tordelix.core.model.DlUser
import com.tordelix.core.repository.AuthRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ProfileScreenContent(
    padding: PaddingValues,
    onOpenTimeOff: () -> Unit,
    onOpenAvailability: () -> Unit,
    onOpenOpenShifts: () -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenKiosk: () -> Unit,
    scope: CoroutineScope,
    auth: AuthRepository,
    onSignedOut: () -> Unit,
    me: MutableState<DlUser?>,
    showReportProblem: MutableState<Boolean>,
    isDeleting: MutableState<Boolean>,
    showDeleteConfirm: MutableState<Boolean>,
) {
    // fillMaxSize gives the column the whole height, which the weighted spacer further down needs
    // in order to push the delete button to the bottom. The scaffold padding is applied before the
    // extra 16.dp inset.
    Column(
        modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Profile", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(16.dp))

        // The row helpers receive the user state holder rather than its current value, and the
        // supporting helper also receives the auth repository.
        ListItem(headlineContent = { ProfileHeadline(me) }, supportingContent = { ProfileSupporting(auth, me) })
        ListItem(headlineContent = { Text("Hours status") }, trailingContent = { ProfilePayType(me) })
        ListItem(headlineContent = { Text("API") }, trailingContent = { ProfileApiStatus(me) })

        HorizontalDivider()

        // Each navigation row only invokes its callback on tap, so the caller decides what opens.
        ListItem(
            headlineContent = { Text("Time Off Requests") },
            supportingContent = { Text("View and submit time-off requests") },
            modifier = Modifier.clickable(onClick = onOpenTimeOff),
        )
        ListItem(
            headlineContent = { Text("Availability") },
            supportingContent = { Text("Set your weekly availability") },
            modifier = Modifier.clickable(onClick = onOpenAvailability),
        )
        ListItem(
            headlineContent = { Text("Open Shifts") },
            supportingContent = { Text("Browse and claim open shifts") },
            modifier = Modifier.clickable(onClick = onOpenOpenShifts),
        )

        HorizontalDivider()

        ListItem(
            headlineContent = { Text("Notification Preferences") },
            supportingContent = { Text("Push and email preferences") },
            modifier = Modifier.clickable(onClick = onOpenNotifications),
        )
        ListItem(
            headlineContent = { Text("Kiosk Mode") },
            supportingContent = { Text("Shared station clock-in") },
            modifier = Modifier.clickable(onClick = onOpenKiosk),
        )
        // This row only sets the flag to true and nothing here clears it, so resetting it is left
        // to the code that reacts to the flag.
        ListItem(
            headlineContent = { Text("Report a Problem", color = MaterialTheme.colorScheme.primary) },
            supportingContent = { Text("Tell reception about a bug or issue") },
            modifier = Modifier.clickable { showReportProblem.value = true },
        )

        Spacer(Modifier.height(16.dp))
        OutlinedButton(
            onClick = {
                scope.launch {
                    signOutAction(auth, onSignedOut)
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Sign out")
        }
        // Inside a Column, weight(1f) makes this spacer take all leftover height, so the delete
        // button and its note sit at the bottom of the screen.
        Spacer(Modifier.weight(1f))
        // While isDeleting is true the button is disabled, so a second delete cannot be started
        // from here. The border gets its default for the current enabled state, but copy swaps its
        // brush for the error colour in both states.
        OutlinedButton(
            onClick = { showDeleteConfirm.value = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isDeleting.value,
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = MaterialTheme.colorScheme.error,
            ),
            border = ButtonDefaults.outlinedButtonBorder(enabled = !isDeleting.value).copy(
                brush = SolidColor(MaterialTheme.colorScheme.error),
            ),
        ) {
            // The button's content lambda has a RowScope receiver, which is what allows the
            // RowScope extension DeleteAccountLabel to be called here.
            DeleteAccountLabel(isDeleting)
        }
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Permanently deletes your TordeLix account, time records, and messages. This cannot be undone.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/*
 * The screen loads the signed-in user's organization roster once, keeps the ticked member ids in a
 * set, and turns that set into a conversation when the floating button is tapped. All state lives
 * in remembered mutable holders that the load effect, the button's coroutine and the row handlers
 * read and write. The selection size decides between the direct and group paths, and the resulting
 * conversation id goes to onOpen only after the repository call succeeds.
 */
package com.tordelix.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.tordelix.core.model.DlUser
import com.tordelix.core.repository.MessagingRepository
import com.tordelix.core.repository.UserRepository
import com.tordelix.core.supabase.DealerSupabase
import io.github.jan.supabase.gotrue.auth
import kotlinx.coroutines.launch

/**
 * Start a new DM or group thread within the caller's org. Picks recipients
 * from the org's members; selecting one opens a direct chat (reusing an
 * existing one if present), selecting many creates a group. Tapping the FAB
 * creates the conversation and navigates to it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewConversationScreen(
    onBack: () -> Unit,
    onOpen: (String) -> Unit,
) {
    // Both repositories are wrapped in remember, so recomposition reuses the same instances
    // instead of building new ones.
    val messagingRepo = remember { MessagingRepository() }
    val userRepo = remember { UserRepository() }
    val scope = rememberCoroutineScope()

    // Read once from the current auth session; when there is no session it stays null and every
    // button tap returns without doing anything.
    val currentUserId = remember {
        DealerSupabase.client.auth.currentUserOrNull()?.id
    }

    val orgIdState = remember { mutableStateOf<String?>(null) }
    val rosterState = remember { mutableStateOf<List<DlUser>>(emptyList()) }
    // Holds member ids, so adding an id twice has no effect; each change assigns a new set so
    // Compose sees a new value and recomposes.
    val selected = remember { mutableStateOf<Set<String>>(emptySet()) }
    val groupTitle = remember { mutableStateOf("") }
    // Starts true so the spinner shows until the load effect has finished, whether it succeeded or
    // failed.
    val loading = remember { mutableStateOf(true) }
    // Set while a create request runs, so repeated taps on the button start no second request.
    val creating = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }

    // Runs once when the screen enters composition. If me() returns null, orgId stays null, the
    // roster stays empty and the button can never create anything.
    LaunchedEffect(Unit) {
        try {
            val me = userRepo.me()
            orgIdState.value = me?.orgId
            // orEmpty turns the null from a missing orgId into an empty list, which shows the "No
            // other members" text.
            val roster = me?.orgId?.let { userRepo.orgMembers(it) }.orEmpty()
            rosterState.value = roster
        } catch (e: Throwable) {
            // When the exception carries no message a fixed text is shown; the roster keeps its
            // empty value.
            errorState.value = e.message ?: "Failed to load members"
        } finally {
            // Cleared in finally, so the spinner goes away on both success and failure.
            loading.value = false
        }
    }

    // Recomputed on every recomposition from the selection size: one id gives the direct path, two
    // or more the group path. For example, ticking three members shows the name field and "Create
    // group".
    val isGroup = selected.value.size > 1

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("New conversation") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
        floatingActionButton = {
            if (selected.value.isNotEmpty()) {
                // Shown only while at least one member is ticked. The click returns early when
                // orgId or the user id is unknown or a request is already running. It sets
                // creating before launching, so a second tap during the request is ignored.
                ExtendedFloatingActionButton(
                    onClick = {
                        val orgId = orgIdState.value ?: return@ExtendedFloatingActionButton
                        val me = currentUserId ?: return@ExtendedFloatingActionButton
                        if (selected.value.isEmpty() || creating.value) return@ExtendedFloatingActionButton
                        creating.value = true
                        errorState.value = null
                        scope.launch {
                            // The failure message is written to the same error slot used by
                            // loading; it was cleared just before launching.
                            try {
                                // The selection is copied when the coroutine starts, so later
                                // ticks do not change this request.
                                val recipients = selected.value.toList()
                                val convoId = if (isGroup) {
                                    // A group always gets a new conversation. The title is trimmed
                                    // and a blank one becomes null: "  Sales " becomes "Sales",
                                    // and "   " becomes null.
                                    messagingRepo.createConversation(
                                        orgId,
                                        me,
                                        recipients,
                                        "group",
                                        groupTitle.value.trim().takeIf { it.isNotBlank() },
                                    )
                                } else {
                                    // The direct path first looks for an existing direct
                                    // conversation between the user and the single recipient. A
                                    // new one is created only when the lookup returns null, so
                                    // messaging the same person again reuses the thread.
                                    val dmId = messagingRepo.findExistingDirect(me, recipients.first())
                                    dmId ?: messagingRepo.createConversation(
                                        orgId,
                                        me,
                                        recipients,
                                        "direct",
                                        null,
                                    )
                                }
                                // Reached only when no exception was thrown, so a failure shows
                                // the message and stays on this screen.
                                onOpen(convoId)
                            } catch (e: Throwable) {
                                errorState.value = e.message ?: "Failed to create conversation"
                            } finally {
                                // Reset in finally so the button works again after an error.
                                creating.value = false
                            }
                        }
                    },
                    text = {
                        Text(if (isGroup) "Create group" else "Message")
                    },
                    icon = {
                        if (creating.value) {
                            // Drawn only while creating is true, so the button shows no icon at
                            // other times.
                            CircularProgressIndicator(
                                strokeWidth = 2.dp,
                                modifier = Modifier.padding(2.dp),
                            )
                        }
                    },
                )
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp),
        ) {
            // Appears only for two or more selections. The typed name stays in groupTitle if the
            // selection drops back to one, but the direct path never uses it.
            if (isGroup) {
                OutlinedTextField(
                    value = groupTitle.value,
                    onValueChange = { groupTitle.value = it },
                    label = { Text("Group name") },
                    singleLine = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                )
            }
            // Shows either a load or a create error above the list.
            errorState.value?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(vertical = 8.dp),
                )
            }
            when {
                // The branches are checked in order: loading, then empty roster, then the list.
                // After a failed load, both the error text and the empty-roster text appear.
                loading.value -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator() }

                rosterState.value.isEmpty() -> Text(
                    "No other members in your organization.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Keying rows by member id keeps each row's identity when the roster list
                    // changes.
                    items(rosterState.value, key = { it.id }) { member ->
                        val isSelected = member.id in selected.value
                        // The checkbox and a tap on the row both toggle the same id in the shared
                        // selection set.
                        ListItem(
                            headlineContent = {
                                Text(member.fullName.orEmpty().trim())
                            },
                            supportingContent = {
                                member.email?.let { Text(it, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                            },
                            trailingContent = {
                                Checkbox(
                                    checked = isSelected,
                                    onCheckedChange = { checked ->
                                        selected.value = if (checked) {
                                            // Set plus and minus return new sets, so the
                                            // assignment replaces the state value rather than
                                            // changing it in place.
                                            selected.value + member.id
                                        } else {
                                            selected.value - member.id
                                        }
                                    },
                                )
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The row tap inverts isSelected as it was read when this row
                                    // was composed.
                                    selected.value = if (isSelected) {
                                        selected.value - member.id
                                    } else {
                                        selected.value + member.id
                                    }
                                },
                        )
                    }
                }
            }
        }
    }
}

/*
 * Shows the signed-in user's conversations with an unread count for each and a total count. One
 * launched effect loads the conversation list, the unread map and the total, in that order, into
 * remembered state holders. The Scaffold reads those holders and shows a spinner while loading, an
 * empty-state note, or a keyed list of ConversationRow items. Navigation is left to the caller:
 * onOpen receives a conversation id, and onCompose starts a new conversation.
 */
package com.tordelix.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Badge
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.tordelix.core.model.Conversation
import com.tordelix.core.repository.MessagingRepository
import com.tordelix.core.supabase.DealerSupabase

import io.github.jan.supabase.gotrue.auth

/**
 * The signed-in user's conversations, newest first, each with its unread count; the title carries
 * the total. Tapping a row opens its thread, the button starts a new conversation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessagesScreen(
    onOpen: (String) -> Unit,
    onCompose: () -> Unit,
) {
    // Remembered so that recompositions keep using one repository instead of building a new one
    // each time.
    val repo = remember { MessagingRepository() }
    val conversations = remember { mutableStateOf<List<Conversation>>(emptyList()) }
    val unread = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    val totalUnread = remember { mutableStateOf(0) }
    // Starts true so the spinner shows before the effect has run; only the effect's finally block
    // clears it.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }

    // The tab enters composition again on every return from a thread, so the counts are reloaded
    // then.
    LaunchedEffect(Unit) {
        try {
            // With no signed-in user the effect returns at once; the finally block still clears
            // loading, so the screen falls through to the empty-state note.
            val uid = DealerSupabase.client.auth.currentUserOrNull()?.id ?: return@LaunchedEffect
            // The three loads run one after another. A throw skips the rest but keeps what already
            // arrived, so a failing unread query leaves the rows without badges and the title
            // without a count.
            conversations.value = repo.listConversations()
            unread.value = repo.unreadByConversation(uid)
            // The title's total comes from its own query, not from summing the per-row map.
            totalUnread.value = repo.totalUnread(uid)
        } catch (e: Throwable) {
            error.value = e.message ?: "Failed to load conversations"
        } finally {
            loading.value = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(if (totalUnread.value > 0) "Messages (${totalUnread.value})" else "Messages")
                },
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text("New") },
                icon = { Icon(Icons.Default.Add, contentDescription = null) },
                onClick = onCompose,
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // The error line sits above whichever branch follows, so a failed load shows the
            // message together with the empty-state note.
            error.value?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(16.dp),
                )
            }
            when {
                // Loading is checked first, so neither the list nor the empty note appears until
                // the effect finishes.
                loading.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                conversations.value.isEmpty() -> Text(
                    "No conversations yet. Tap “New” to start one.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(16.dp),
                )
                else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Keyed by conversation id so rows keep their identity when the order changes;
                    // a conversation missing from the unread map counts as 0.
                    items(conversations.value, key = { it.id }) { c ->
                        ConversationRow(c, unread.value[c.id] ?: 0) { onOpen(c.id) }
                        HorizontalDivider()
                    }
                }
            }
        }
    }
}

/**
 * An unread count above zero both bolds the title and shows the badge; zero shows neither.
 */
@Composable
private fun ConversationRow(conversation: Conversation, unread: Int, onClick: () -> Unit) {
    // A blank name is treated like a missing one, and any kind other than "group" reads "Direct
    // message".
    ListItem(
        modifier = Modifier.clickable(onClick = onClick),
        headlineContent = {
            // An unnamed conversation is labelled by its kind.
            Text(
                conversation.name?.takeIf { it.isNotBlank() }
                    ?: if (conversation.kind == "group") "Group" else "Direct message",
                fontWeight = if (unread > 0) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        supportingContent = {
            Text(
                conversation.lastMessagePreview ?: "No messages yet",
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        },
        trailingContent = {
            if (unread > 0) Badge { Text("$unread") }
        },
    )
}

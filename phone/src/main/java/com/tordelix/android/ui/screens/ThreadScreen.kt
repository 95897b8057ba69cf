/*
 * Shows one conversation as a live chat screen: it loads the message history and read receipts
 * once, then appends messages and receipts pushed over Supabase realtime. Reading the thread
 * writes receipts back through MessagingRepository. The set of receipted ids stops the same
 * message being marked twice. The lists of messages and reads decide which of the user's own
 * messages gets a "Seen" label. Sending goes through the bottom bar, and new messages appear only
 * when realtime echoes them back.
 */
package com.tordelix.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.tordelix.core.messaging.ReadReceipts
import com.tordelix.core.model.DlMessage
import com.tordelix.core.model.MessageRead
import com.tordelix.core.repository.MessagingRepository
import com.tordelix.core.repository.UserRepository
import com.tordelix.core.supabase.DealerSupabase

import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.realtime.realtime

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ThreadScreen(conversationId: String, onBack: () -> Unit) {
    // Both repositories are remembered, so recomposition reuses the same instances instead of
    // creating new ones each frame.
    val repo = remember { MessagingRepository() }
    val userRepo = remember { UserRepository() }
    val scope = rememberCoroutineScope()
    // Read once per composition lifetime; a null id turns off sending, thread marking and
    // receipts, and leaves seenOwnIds empty.
    val me = remember { DealerSupabase.client.auth.currentUserOrNull()?.id }
    var messages by remember { mutableStateOf<List<DlMessage>>(emptyList()) }
    var input by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    var title by remember { mutableStateOf("Conversation") }
    val listState = rememberLazyListState()
    val snackbar = remember { SnackbarHostState() }
    // Read receipts for the conversation (incl. realtime INSERTs).
    var reads by remember { mutableStateOf<List<MessageRead>>(emptyList()) }
    // Ids of incoming messages we've already written a receipt for, so we never
    // re-mark the same message.
    val receiptedByMe = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Recomputed only when a new messages or reads list is assigned, which is why both lists are
    // always replaced rather than changed in place.
    val seenOwnIds = remember(messages, reads) {
        if (me == null) emptySet() else ReadReceipts.seenOwnMessageIds(messages, me, reads)
    }
    // Picks the last message in list order among seenOwnIds. For example, with own messages a, b,
    // c where only a and b are seen, b is chosen and only b shows "Seen".
    val lastSeenOwnId = remember(messages, seenOwnIds) {
        messages.lastOrNull { it.id in seenOwnIds }?.id
    }

    // Title: group name, else the other participants' names.
    LaunchedEffect(conversationId) {
        // Any failure here leaves the title at its "Conversation" default.
        runCatching {
            repo.getConversation(conversationId)?.name?.takeIf { it.isNotBlank() }
                ?: run {
                    // The current user is filtered out, so a conversation with only the current
                    // user in it falls through to the default title.
                    val others = repo.participants(conversationId)
                        .map { it.userId }
                        .filter { it != me }
                    if (others.isEmpty()) "Conversation"
                    else {
                        val names = userRepo.byIds(others)
                            .mapNotNull { it.fullName ?: it.email }
                        names.takeIf { it.isNotEmpty() }?.joinToString(", ") ?: "Conversation"
                    }
                }
        }.onSuccess { title = it }
    }

    // The steps run in order: load the history, then backfill receipts for it, then subscribe.
    // collect never returns while the screen is shown, so nothing placed after it in this block
    // would run.
    LaunchedEffect(conversationId) {
        // A failed load shows an empty thread rather than an error, and loading still ends.
        messages = runCatching { repo.listMessages(conversationId) }.getOrDefault(emptyList())
        loading = false

        // Backfill read receipts for what's loaded, mark the thread read,
        // and mark incoming messages read. Best-effort.
        reads = runCatching { repo.readsForMessages(messages.map { it.id }) }.getOrDefault(emptyList())
        // The result is ignored; a failed markRead does not stop the rest of the setup.
        if (me != null) runCatching { repo.markRead(conversationId, me) }
        markIncomingRead(me, receiptedByMe, repo, messages)

        // Connects the realtime client before either subscription starts collecting; the reads
        // effect depends on this connection too.
        DealerSupabase.client.realtime.connect()
        // Each message's block runs to the end, so a receipt still being written is not dropped
        // when the next message arrives. The id check drops duplicates, including our own sent
        // message echoed back by realtime.
        repo.observeMessages(conversationId).collect { msg ->
            if (messages.none { it.id == msg.id }) {
                // Assigning a new list is what triggers recomposition, the scroll effect and the
                // recalculation of seenOwnIds.
                messages = messages + msg
                // If it's not ours, we're on the screen — read it now.
                if (me != null && msg.authorId != me) {
                    // The thread is re-marked read for every incoming message that arrives while
                    // the screen is open, and then that single message gets a receipt.
                    runCatching { repo.markRead(conversationId, me) }
                    markIncomingRead(me, receiptedByMe, repo, listOf(msg))
                }
            }
        }
    }

    // Live receipts: add each read so the thread advances to "Seen" the
    // moment the peer opens it. realtime.connect() is already
    // running from the message subscription above.
    LaunchedEffect(conversationId) {
        // The id check keeps a read already loaded by the backfill from being added a second time.
        repo.observeReads(conversationId).collectLatest { read ->
            if (reads.none { it.id == read.id }) reads = reads + read
        }
    }

    // Keyed on the list size, so it fires each time a message is appended and scrolls to the
    // newest one.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.lastIndex)
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbar) },
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = { TextButton(onClick = onBack) { Text("Back") } },
            )
        },
        bottomBar = {
            Row(
                Modifier.fillMaxWidth().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Message") },
                    singleLine = true,
                )
                Spacer(Modifier.width(8.dp))
                // Whitespace-only input and a signed-out user both make the tap a no-op; the
                // message only shows up once realtime delivers it.
                IconButton(onClick = {
                    val text = input.trim()
                    if (text.isEmpty() || me == null) return@IconButton
                    scope.launch {
                        // The input is cleared only after sendMessage succeeds, so the text stays in
                        // the field until the send completes, and after a failed send.
                        runCatching { repo.sendMessage(conversationId, me, text) }
                            .onSuccess { input = "" }
                            .onFailure { snackbar.showSnackbar("Couldn't send: ${it.message ?: "try again."}") }
                        // Realtime delivers our insert back too; the collector above dedupes it.
                    }
                }) { Text("Send") }
            }
        },
    ) { padding ->
        if (loading) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            LazyColumn(
                Modifier.fillMaxSize().padding(padding).padding(8.dp),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Keying by message id keeps each bubble's identity stable as messages are
                // appended.
                items(messages, key = { it.id }) { msg ->
                    Bubble(
                        message = msg,
                        isMe = msg.authorId == me,
                        showSeen = msg.id == lastSeenOwnId,
                    )
                }
            }
        }
    }
}

/**
 * Marks unread incoming messages as read by [me]. Best-effort: on failure
 * [receipted] stays unchanged so a later call retries the insert.
 */
private suspend fun markIncomingRead(
    me: String?,
    receipted: MutableState<Set<String>>,
    repo: MessagingRepository,
    messages: List<DlMessage>,
) {
    // The caller may pass a null user, so this function checks it again.
    if (me == null) return
    // Ids already in receipted are excluded, so a message that already got a receipt here is not
    // sent again.
    val unread = ReadReceipts.unreadIncoming(messages, me, receipted.value)
    if (unread.isEmpty()) return
    // Only a successful write adds ids to the set. For example, receipted {a} with unread [b, c]
    // becomes {a, b, c}. After a failure it stays {a}, and the next call retries b and c.
    runCatching { repo.markMessagesRead(unread, me) }
        .onSuccess { receipted.value = receipted.value + unread }
}

/**
 * Draws one message bubble. Own messages align to the end in the primary colour with white text,
 * and others align to the start on surfaceVariant. When showSeen is true, a small "Seen" label
 * appears under an own message.
 */
@Composable
private fun Bubble(message: DlMessage, isMe: Boolean, showSeen: Boolean = false) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = if (isMe) Alignment.End else Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = if (isMe) Arrangement.End else Arrangement.Start,
        ) {
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = if (isMe) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.surfaceVariant,
            ) {
                // Uses the body when there is one. A bodiless message of kind "image" shows a
                // photo placeholder, and any other bodiless message shows empty text.
                val text = message.body ?: if (message.kind == "image") "📷 Photo" else ""
                Text(
                    text,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    color = if (isMe) Color.White else MaterialTheme.colorScheme.onSurface,
                )
            }
        }
        // "Seen" sits only under the latest read own message.
        if (isMe && showSeen) {
            Text(
                "Seen",
                modifier = Modifier.padding(top = 2.dp, end = 4.dp),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/*
 * Reads and writes the dealer messaging tables through the Supabase client's Postgrest API, and
 * streams new rows through its Realtime API. findExistingDirect reuses getConversation and
 * participants to scan the user's memberships. createConversation inserts the conversation first,
 * then uses the id that comes back to insert the participant rows. Both observe methods return
 * cold flows: collecting one opens a named channel, decodes each inserted record with the shared
 * lenient Json and removes the channel when collection stops. Read state is kept two ways:
 * markRead stamps a per-participant timestamp, and markMessagesRead records per-message receipts.
 */
package com.tordelix.core.repository

import com.tordelix.core.model.Conversation
import com.tordelix.core.model.ConversationParticipant
import com.tordelix.core.model.DlMessage
import com.tordelix.core.model.MessageRead
import com.tordelix.core.model.UnreadRow
import com.tordelix.core.supabase.DealerSupabase
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import java.time.Instant
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

/**
 * Dealer messaging repository: conversations, participants, messages and reads,
 * plus realtime streams and unread queries.
 */
class MessagingRepository {

    /**
     * A getter rather than a stored field, so each call reads DealerSupabase.client afresh and
     * picks up a replaced client without rebuilding the repository.
     */
    private val client: SupabaseClient get() = DealerSupabase.client
    /**
     * ignoreUnknownKeys lets realtime records with columns the models don't declare still decode
     * instead of throwing; both observe methods share this instance.
     */
    internal val json = Json { ignoreUnknownKeys = true }

    suspend fun listConversations(): List<Conversation> =
        client.postgrest["conversations"]
            .select { order("last_message_at", Order.DESCENDING) }
            .decodeList()

    /**
     * limit(1) with firstOrNull gives null when no row has this id, so callers such as
     * findExistingDirect can skip it.
     */
    suspend fun getConversation(conversationId: String): Conversation? =
        client.postgrest["conversations"]
            .select { filter { eq("id", conversationId) }; limit(1) }
            .decodeList<Conversation>()
            .firstOrNull()

    suspend fun participants(conversationId: String): List<ConversationParticipant> =
        client.postgrest["conversation_participants"]
            .select { filter { eq("conversation_id", conversationId) } }
            .decodeList()

    /**
     * Find an existing direct conversation with exactly these two members.
     */
    suspend fun findExistingDirect(meId: String, otherId: String): String? {
        // Every conversation the user takes part in.
        val mine = client.postgrest["conversation_participants"]
            .select { filter { eq("user_id", meId) } }
            .decodeList<ConversationParticipant>()
        // Each membership costs two more requests (conversation, then members), so a user in N
        // conversations triggers up to 2N+1 round trips.
        for (participant in mine) {
            val conv = getConversation(participant.conversationId) ?: continue
            // The kind string is compared exactly; group or other kinds are skipped before their
            // members are fetched.
            if (conv.kind != "direct") continue
            val members = participants(participant.conversationId)
            // Both conditions are needed. For members {me, other} this matches, while {me, other,
            // third} is skipped because the size is 3.
            if (members.size == 2 && members.any { it.userId == otherId }) return participant.conversationId
        }
        return null
    }

    /**
     * Create a conversation and seed its participants.
     * Returns the conversation id.
     */
    suspend fun createConversation(
        orgId: String,
        meId: String,
        otherUserIds: List<String>,
        kind: String,
        name: String?,
    ): String {
        // The trailing select() makes the insert return the created row, so the server-assigned id
        // is known; first() throws if no row comes back.
        val created: Conversation = client.postgrest["conversations"]
            .insert(buildMap {
                put("org_id", orgId)
                put("kind", kind)
                put("created_by", meId)
                // A null or blank name is left out of the insert, so the column is not set by this
                // call.
                if (!name.isNullOrBlank()) put("name", name)
            }) { select() }
            .decodeList<Conversation>()
            .first()
        // The creator is always included, and distinct drops repeats: me = a with others [b, a]
        // gives [a, b].
        val memberIds = (listOf(meId) + otherUserIds).distinct()
        // This is a second request; if it fails, the conversation row already exists without its
        // participants.
        client.postgrest["conversation_participants"].insert(
            memberIds.map { mapOf("conversation_id" to created.id, "user_id" to it) },
        )
        return created.id
    }

    suspend fun listMessages(conversationId: String): List<DlMessage> =
        client.postgrest["messages"]
            .select {
                filter { eq("conversation_id", conversationId) }
                // Oldest first, so messages later appended from observeMessages continue the list
                // in order.
                order("created_at", Order.ASCENDING)
            }
            .decodeList()

    suspend fun sendMessage(conversationId: String, senderId: String, body: String) {
        client.postgrest["messages"].insert(
            listOf(
                mapOf(
                    "conversation_id" to conversationId,
                    "sender_user_id" to senderId,
                    "kind" to "text",
                    "body" to body,
                ),
            ),
        )
    }

    /** Mark the conversation read for the user (stamps last_read_at). */
    suspend fun markRead(conversationId: String, userId: String) {
        client.postgrest["conversation_participants"].update(
            buildMap {
                // The client's clock, written as ISO-8601 UTC (Instant.toString ends in Z).
                put("last_read_at", Instant.now().toString())
            },
        ) {
            // Both conditions apply together, so only this user's row in this conversation is
            // stamped.
            filter {
                eq("conversation_id", conversationId)
                eq("user_id", userId)
            }
        }
    }

    /** Unread message counts per conversation for the user (single RPC-free read). */
    suspend fun unreadByConversation(userId: String): Map<String, Int> =
        client.postgrest["unread_messages_by_user"]
            .select { filter { eq("user_id", userId) } }
            .decodeList<UnreadRow>()
            .mapNotNull { row -> row.conversationId?.let { it to row.unreadCount } }
            .toMap()

    /** Sum of all unread messages for the user. */
    suspend fun totalUnread(userId: String): Int =
        client.postgrest["unread_messages_by_user"]
            .select { filter { eq("user_id", userId) } }
            .decodeList<UnreadRow>()
            .sumOf { it.unreadCount }

    /**
     * Realtime stream of newly-inserted messages for a conversation.
     * Removes the channel when collection ends.
     */
    fun observeMessages(conversationId: String): Flow<DlMessage> = flow {
        val realtime = client.realtime
        val channel = realtime.channel("conv-$conversationId")
        // The insert listener is registered here, before subscribe, so it is part of the channel
        // when it joins.
        val inserts = channel.postgresChangeFlow<PostgresAction.Insert>(schema = "public") {
            table = "messages"
            // Filtered server-side, so only inserts for this conversation reach the flow.
            filter("conversation_id", FilterOperator.EQ, conversationId)
        }
        val stream = inserts.map { action ->
            json.decodeFromJsonElement(DlMessage.serializer(), action.record)
        }
        try {
            // Subscribing inside try ensures the channel is removed even if subscribing or
            // collecting fails.
            channel.subscribe()
            emitAll(stream)
        } finally {
            // NonCancellable lets the suspending removal finish when the collector is cancelled,
            // which is the usual way this flow ends.
            withContext(NonCancellable) {
                realtime.removeChannel(channel)
            }
        }
    }

    /** Record that these message ids were read by the user. */
    suspend fun markMessagesRead(messageIds: List<String>, userId: String) {
        // An empty list returns at once and sends no request.
        if (messageIds.isEmpty()) return
        // ignoreDuplicates leaves rows that conflict with existing ones untouched, so marking the
        // same messages again does no harm.
        client.postgrest["message_reads"].upsert(
            messageIds.map { mapOf("message_id" to it, "user_id" to userId) },
            ignoreDuplicates = true,
        )
    }

    /**
     * Read receipts for a set of messages.
     */
    suspend fun readsForMessages(messageIds: List<String>): List<MessageRead> {
        // Returning early avoids sending an IN filter with no values.
        if (messageIds.isEmpty()) return emptyList()
        return client.postgrest["message_reads"]
            .select { filter { isIn("message_id", messageIds) } }
            .decodeList()
    }

    /** Realtime stream of inserted read receipts (all rows of message_reads, no row filter). */
    fun observeReads(conversationId: String): Flow<MessageRead> = flow {
        val realtime = client.realtime
        val channel = realtime.channel("conv-reads-$conversationId")
        val inserts = channel.postgresChangeFlow<PostgresAction.Insert>(schema = "public") {
            // No row filter is set, so receipts from every conversation arrive; conversationId
            // only names the channel, and callers must match rows against their own message ids.
            table = "message_reads"
        }
        val stream = inserts.map { action ->
            json.decodeFromJsonElement(MessageRead.serializer(), action.record)
        }
        try {
            channel.subscribe()
            emitAll(stream)
        } finally {
            withContext(NonCancellable) {
                realtime.removeChannel(channel)
            }
        }
    }
}

package com.tordelix.core.messaging

import com.tordelix.core.model.DlMessage
import com.tordelix.core.model.MessageRead

/**
 * Pure helpers behind read receipts, computed from data already held client-side.
 */
object ReadReceipts {

    /**
     * Message ids this user should mark-read now: incoming messages (from someone else) that they
     * haven't already read.
     */
    fun unreadIncoming(
        messages: List<DlMessage>,
        meId: String,
        alreadyRead: Set<String>,
    ): List<String> = messages.asSequence()
        .filter { it.senderUserId != null && it.senderUserId != meId }
        .map { it.id }
        .filter { it !in alreadyRead }
        .distinct()
        .toList()

    /**
     * Of *my own* messages, which ids have been read by at least one other member.
     */
    fun seenOwnMessageIds(
        messages: List<DlMessage>,
        meId: String,
        reads: List<MessageRead>,
    ): Set<String> {
        // My own reads are dropped, so opening my own message never marks it seen. The set keeps
        // the lookups below constant-time.
        val readByOthers = reads.asSequence()
            .filter { it.userId != meId }
            .map { it.messageId }
            .toSet()
        // Messages with a null sender never match, since meId is non-null.
        return messages.asSequence()
            .filter { it.senderUserId == meId }
            .map { it.id }
            .filter { it in readByOthers }
            .toSet()
    }
}

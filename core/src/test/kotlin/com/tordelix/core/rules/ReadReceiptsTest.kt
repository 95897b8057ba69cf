/*
 * Checks ReadReceipts against one fixed thread, which holds a duplicate m1, a message with a null
 * sender (m3) and several senders. The first test covers which incoming messages a user still has
 * to mark read. The second covers which of the user's own messages someone else has read.
 */
package com.tordelix.core.rules

import com.tordelix.core.messaging.ReadReceipts
import com.tordelix.core.model.DlMessage
import com.tordelix.core.model.MessageRead
import org.junit.Assert.assertEquals
import org.junit.Test

class ReadReceiptsTest {

    private fun msg(id: String, sender: String?) = DlMessage(id, "c1", sender)
    private fun read(msgId: String, user: String) = MessageRead("r-$msgId-$user", msgId, user)

    /**
     * m1 appears twice, but the expected lists name it once, so a repeated id collapses while
     * first-seen order is kept.
     */
    private val thread = listOf(
        msg("m1", "bob"), msg("m2", "me"), msg("m3", null), msg("m4", "ann"),
        msg("m1", "bob"), msg("m5", "bob"), msg("m6", "me"), msg("m7", "me"),
    )

    @Test
    fun unreadIncomingSkipsOwnSystemAndAlreadyReadMessages() {
        // For "me", m2, m6 and m7 are the user's own messages, m3 has no sender and m4 is already
        // read, which leaves m1 and m5.
        assertEquals(listOf("m1", "m5"), ReadReceipts.unreadIncoming(thread, "me", alreadyRead = setOf("m4")))
        assertEquals(listOf("m1", "m4", "m5"), ReadReceipts.unreadIncoming(thread, "me", emptySet()))
        assertEquals(listOf("m2", "m4", "m6", "m7"), ReadReceipts.unreadIncoming(thread, "bob", setOf("m1")))
    }

    @Test
    fun seenOwnMessagesNeedAReadBySomeoneElse() {
        // m2 is read only by "me", its own sender, so that read doesn't count. m6 and m7 each have
        // a read by bob or ann.
        val reads = listOf(read("m2", "me"), read("m6", "me"), read("m6", "bob"), read("m1", "ann"), read("m7", "ann"), read("m7", "bob"))
        assertEquals(setOf("m6", "m7"), ReadReceipts.seenOwnMessageIds(thread, "me", reads))
        // For bob, m1 is read by ann, while m5 has no read at all, so only m1 counts.
        assertEquals(setOf("m1"), ReadReceipts.seenOwnMessageIds(thread, "bob", reads))
        assertEquals(emptySet<String>(), ReadReceipts.seenOwnMessageIds(thread, "me", emptyList()))
    }
}

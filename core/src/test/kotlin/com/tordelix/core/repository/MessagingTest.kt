/*
 * Drives MessagingRepository through a direct conversation and a group one, switching the
 * signed-in user between steps so that each call sees that member's view. One repository instance
 * serves every call, since identity comes from the session that StandIn.signInAs replaces on the
 * shared client. The live test subscribes before sending and waits for the first emitted message.
 */
package com.tordelix.core.repository

import com.tordelix.core.repository.StandIn.ALEX
import com.tordelix.core.repository.StandIn.MARIA
import com.tordelix.core.repository.StandIn.ORG
import com.tordelix.core.repository.StandIn.SAM
import com.tordelix.stubs.StubBackend
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** Conversations, sending, unread counts, read receipts and live messages. */
class MessagingTest {
    private val repo = MessagingRepository()

    @Test
    fun createSendListAndMarkRead() = runBlocking {
        StandIn.signInAs(SAM)
        val conv = repo.createConversation(ORG, SAM, listOf(MARIA, SAM), "direct", null)
        // The conversation was created with members MARIA then SAM and is looked up as SAM then
        // MARIA, so findExistingDirect must match regardless of member order.
        assertEquals(conv, repo.findExistingDirect(SAM, MARIA))
        repo.sendMessage(conv, SAM, "Can you cover Saturday?")
        repo.sendMessage(conv, SAM, "Only the morning.")
        // The preview reflects the most recent send, not the first.
        assertEquals("Only the morning.", repo.listConversations().single { it.id == conv }.lastMessagePreview)

        StandIn.signInAs(MARIA)
        val messages = repo.listMessages(conv)
        assertEquals(listOf("Can you cover Saturday?", "Only the morning."), messages.map { it.body })
        // Both messages count as unread for MARIA because SAM is the only sender so far.
        assertEquals(2, repo.unreadByConversation(MARIA)[conv])
        repo.markMessagesRead(messages.map { it.id }, MARIA)
        repo.markMessagesRead(messages.map { it.id }, MARIA) // a repeat is not an error
        assertEquals(setOf(MARIA), repo.readsForMessages(messages.map { it.id }).map { it.userId }.toSet())
        repo.markRead(conv, MARIA)
        // markRead on the whole conversation brings MARIA's total to zero; the per-message
        // receipts above are checked separately through readsForMessages.
        assertEquals(0, repo.totalUnread(MARIA))

        StandIn.signInAs(ALEX)
        assertTrue(repo.listConversations().none { it.id == conv }) // only members see it
    }

    @Test
    fun newMessagesArriveLive() = runBlocking {
        StandIn.signInAs(MARIA)
        val conv = repo.createConversation(ORG, MARIA, listOf(ALEX, SAM), "group", "Service desk")
        // UNDISPATCHED runs the collector on this thread up to its first suspension, so the
        // subscription starts before delay suspends; the 15 s timeout turns a lost message into a
        // failure instead of a hang.
        val live = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(15_000) { repo.observeMessages(conv).first() } }
        delay(1_500) // the channel joins before the message is written
        repo.sendMessage(conv, MARIA, "Bay 3 is free")
        assertEquals("Bay 3 is free", live.await().body)
    }

    companion object {
        lateinit var server: StubBackend

        @BeforeClass @JvmStatic fun start() { server = StandIn.start() }

        @AfterClass @JvmStatic fun stop() = server.stop()
    }
}

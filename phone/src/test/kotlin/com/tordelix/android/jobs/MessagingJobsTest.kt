/*
 * Seeds conversations, participants and messages straight into the stub backend's store, then
 * signs in. The tests check that the Messages tab and an open thread show and update what the
 * store holds. They also check that the app's own writes land there: read receipts, sent messages
 * and new conversations. The store stands in for the other users, so inserting a message or a read
 * row as one of them is how a reply or a "Seen" reaches an open thread. One backend serves every
 * test in the class, and each test signs out afterwards.
 */
package com.tordelix.android.jobs

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import com.tordelix.android.device.Device
import com.tordelix.android.device.Device.MARIA
import com.tordelix.android.device.Device.ALEX
import com.tordelix.android.device.Device.ORG
import com.tordelix.android.device.Device.SAM
import com.tordelix.stubs.StubBackend
import java.util.UUID
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Messages tab, new conversations and a thread. */
@RunWith(RobolectricTestRunner::class)
// No wider than 320dp: wider, a dialog holding a text field never lets Compose idle (robolectric#8460).
@Config(qualifiers = "w320dp-h1400dp", instrumentedPackages = ["com.tordelix.android.jobs.messaging"])
class MessagingJobsTest {
    @get:Rule val ui = mainActivityRule()

    @After fun signOut() { runCatching { Device.signOut() } }

    /**
     * Inserts the conversation, then one participant row per member, then [lines] in order as
     * (sender, body) pairs, and returns the new id. members[0] is both the creator and the user
     * passed to each insert, so [members] must not be empty.
     */
    private fun conversation(kind: String, name: String?, members: List<String>, vararg lines: Pair<String, String>): String {
        val id = UUID.randomUUID().toString()
        server.store.insert("conversations", listOf(jsonRow("id" to id, "org_id" to ORG, "kind" to kind, "name" to name, "created_by" to members[0])), members[0])
        server.store.insert("conversation_participants", members.map { jsonRow("conversation_id" to id, "user_id" to it) }, members[0])
        lines.forEach { (who, body) -> say(id, who, body) }
        return id
    }

    /**
     * single() returns the one inserted row, so callers can read its generated fields.
     */
    private fun say(convo: String, who: String, body: String) =
        server.store.insert("messages", listOf(jsonRow("conversation_id" to convo, "sender_user_id" to who, "body" to body)), who).single()

    /** Taps [tap] and waits until [shows] is on screen and the screen with [gone] has left. */
    private fun go(tap: String, shows: String, gone: String) {
        ui.tap(tap)
        // Both conditions are needed because the old screen's text can linger during the
        // transition; checking only [shows] could let the next step act on the screen that is
        // leaving.
        ui.until("\"$shows\" replaces \"$gone\"") { ui.has(shows, true) && !ui.has(gone, true) }
    }

    private fun messages(convo: String) = server.store.select("messages") { it.v("conversation_id") == convo }

    /**
     * Holds one row per conversation with unread messages for SAM; a conversation with nothing
     * unread has no row, which the read check below depends on.
     */
    private fun unreadOfSam() = server.store.select("unread_messages_by_user") { it.v("user_id") == SAM }

    private fun members(convo: String) =
        server.store.select("conversation_participants") { it.v("conversation_id") == convo }.map { it.v("user_id") }.toSet()

    @Test
    fun conversationsWithUnreadCounts() {
        // Two messages from ALEX that SAM has not read, so this conversation's unread count is 2.
        val convo = conversation("group", "Service desk", listOf(ALEX, SAM, MARIA), ALEX to "Parts are in", ALEX to "Bay 3 is free")
        ui.signIn()
        ui.tap("Messages")
        ui.see("Bay 3 is free")
        // Summed over all of SAM's unread rows, so the tab title is checked against every
        // conversation in the store, not only this one.
        val total = unreadOfSam().sumOf { it.v("unread_count")!!.toInt() }
        assertEquals("2", unreadOfSam().single { it.v("conversation_id") == convo }.v("unread_count"))
        ui.see("Messages ($total)")
        assertTrue(ui.has("2"))

        ui.tap("Service desk")
        ui.see("Parts are in")
        // Opening the thread must remove its unread row before the test goes back.
        ui.until("the thread is marked read") { unreadOfSam().none { it.v("conversation_id") == convo } }
        go("Back", "Bay 3 is free", "Parts are in")
        // For example, a total of 5 gives "Messages (3)". A total of 2 leaves nothing unread, so
        // the title carries no count.
        ui.until("the count drops by the two read") { ui.has(if (total > 2) "Messages (${total - 2})" else "Messages") }
    }

    @Test
    fun startDirectReusingItThenAGroup() {
        // Matches only direct conversations whose member set is exactly SAM and ALEX.
        fun directsWithAlex() = server.store.select("conversations") { it.v("kind") == "direct" && members(it.v("id")!!) == setOf(SAM, ALEX) }
        ui.signIn()
        ui.tap("Messages")
        // The second round opens the same person again. The count staying at 1 shows the existing
        // direct conversation is reused rather than duplicated.
        repeat(2) {
            go("New", "New conversation", "Messages")
            ui.tap("Alex Kim")
            go("Message", "Send", "New conversation")
            assertEquals(1, directsWithAlex().size)
            go("Back", "Messages", "Send")
        }
        go("New", "New conversation", "Messages")
        ui.tap("Alex Kim")
        ui.tap("Maria Alvarez")
        ui.type("Group name", "Floor team")
        // Creating the group lands on its thread, which is where Send appears.
        go("Create group", "Send", "New conversation")
        ui.see("Floor team")
        val group = server.store.select("conversations") { it.v("name") == "Floor team" }.single()
        assertEquals("group", group.v("kind"))
        // SAM is a member as the creator, even though only two people were picked.
        assertEquals(setOf(SAM, ALEX, MARIA), members(group.v("id")!!))
    }

    @Test
    fun threadReadSendLiveAndSeen() {
        // A direct conversation holding one unread line from MARIA to SAM.
        val convo = conversation("direct", null, listOf(MARIA, SAM), MARIA to "Can you cover at 4?")
        val hers = messages(convo).single().v("id")
        ui.signIn()
        ui.tap("Messages")
        ui.tap("Can you cover at 4?")
        ui.see("Maria Alvarez")
        // Opening the thread writes a receipt in message_reads for SAM on MARIA's message.
        ui.until("her message is receipted") { server.store.select("message_reads") { it.v("message_id") == hers }.any { it.v("user_id") == SAM } }

        ui.node(hasSetTextAction(), "the message field").performTextReplacement("Yes, on my way")
        ui.tap("Send")
        // Excluding text-input nodes makes the match the bubble in the thread rather than text
        // left in the field.
        ui.node(hasText("Yes, on my way") and !hasSetTextAction(), "the sent message in the thread")
        val mine = messages(convo).single { it.v("sender_user_id") == SAM }
        assertEquals("Yes, on my way", mine.v("body"))
        // SAM's message has no read row yet, so "Seen" must not show.
        assertTrue(!ui.has("Seen"))

        // Written straight to the store as MARIA; the open thread has to pick it up with no user
        // action.
        say(convo, MARIA, "Thanks!")
        ui.see("Thanks!")
        // A read row from MARIA on SAM's message is what turns "Seen" on.
        server.store.insert("message_reads", listOf(jsonRow("message_id" to mine.v("id"), "user_id" to MARIA)), MARIA)
        ui.see("Seen")

        // A send that fails says so and keeps the text.
        Device.whileBackendDown(::server) {
            ui.node(hasSetTextAction(), "the message field").performTextReplacement("Anyone there?")
            ui.tap("Send")
            ui.see("Couldn't send", substring = true)
            // The field must still hold the failed text, so the user can retry without retyping.
            ui.node(hasSetTextAction() and hasText("Anyone there?"), "the unsent text in the field")
        }
    }

    @Test
    fun blankMessageIsNotSent() {
        val convo = conversation("direct", null, listOf(MARIA, SAM), MARIA to "Lunch?")
        ui.signIn()
        ui.tap("Messages")
        ui.tap("Lunch?")
        ui.see("Maria Alvarez")
        ui.node(hasSetTextAction(), "the message field").performTextReplacement("   ")
        ui.tap("Send")
        // A skipped send changes nothing, so there is no state to wait for. The fixed sleep and
        // idle give a wrongly sent message time to reach the store before the check.
        Thread.sleep(500)
        ui.waitForIdle()
        assertEquals(listOf("Lunch?"), messages(convo).map { it.v("body") })
    }

    companion object {
        /**
         * Started once per class in start and stopped in stop; whileBackendDown takes a reference
         * to it.
         */
        lateinit var server: StubBackend

        @BeforeClass @JvmStatic fun start() { server = Device.backend() }

        @AfterClass @JvmStatic fun stop() = server.stop()
    }
}

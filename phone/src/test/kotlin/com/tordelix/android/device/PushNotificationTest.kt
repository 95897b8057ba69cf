/*
 * Seeds a direct conversation in the backend and delivers two data-only pushes through FcmStandIn.
 * It checks each notification's channel, its badge number and the intent behind it. The message
 * notification's intent is then used to launch MainActivity after sign-in, and the test waits
 * until the thread's message shows. The backend is started once for the class.
 */
package com.tordelix.android.device

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import com.tordelix.android.MainActivity
import com.tordelix.android.consent.ConsentManager
import com.tordelix.android.device.Device.MARIA
import com.tordelix.android.device.Device.ORG
import com.tordelix.android.device.Device.SAM
import com.tordelix.android.device.Device.row
import com.tordelix.stubs.StubBackend
import com.tordelix.stubs.device.FcmStandIn
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** DealerMessagingService posts pushes on their channels; a message's notification opens its thread. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.tordelix.android.device.pushnotification"])
class PushNotificationTest {
    @get:Rule val ui = createEmptyComposeRule()

    @Test
    fun pushesArePostedAndAMessageOpensItsThread() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val convo = "c0a00000-0000-4000-8000-000000000019"
        // Created by Maria, with Sam as a participant, so Sam can read the message once signed in.
        backend.store.insert("conversations", listOf(row("id" to convo, "org_id" to ORG, "kind" to "direct", "created_by" to MARIA)), MARIA)
        backend.store.insert("conversation_participants", listOf(MARIA, SAM).map { row("conversation_id" to convo, "user_id" to it) }, MARIA)
        backend.store.insert("messages", listOf(row("conversation_id" to convo, "sender_user_id" to MARIA, "body" to "Lot opens at eight")), MARIA)

        // Delivered to the messaging service as FCM would deliver it, with everything in the data
        // map.
        FcmStandIn.deliver(app, RemoteMessage.Builder("fcm").setData(mapOf(
            "kind" to "message", "conversation_id" to convo, "title" to "Maria", "body" to "Lot opens at eight", "badge" to "3")).build())
        // A badge that is no number still posts, without one.
        FcmStandIn.deliver(app, RemoteMessage.Builder("fcm").setData(mapOf(
            "kind" to "reminder", "title" to "Shift soon", "body" to "Your shift starts at 4 pm", "badge" to "soon")).build())

        // Sorting by channel id puts "messages" before "reminders", which is the order the
        // destructuring expects.
        val (message, reminder) = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .sortedBy { it.channelId }
        // The badge "3" becomes the number 3; "soon" is not a number, so the reminder's number
        // stays at 0.
        assertEquals(listOf("messages", 3), listOf(message.channelId, message.number))
        assertEquals(listOf("reminders", 0), listOf(reminder.channelId, reminder.number))
        val tap: Intent = shadowOf(message.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals(convo, tap.getStringExtra("pending_conversation_id"))
        // Only message pushes carry the conversation id in their tap intent.
        assertEquals(null, shadowOf(reminder.contentIntent).savedIntent.getStringExtra("pending_conversation_id"))

        // Tapping it opens the thread once signed in.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // Location consent is declined for this session, so consent is settled before the activity
        // opens.
        ConsentManager.declineForSession()
        Device.signIn()
        // Launched with the notification's own intent, exactly as a tap would start it.
        ActivityScenario.launch<MainActivity>(tap).use {
            // The rule is empty because the scenario launches the activity; the test waits up to
            // 20 s for the message body.
            ui.waitUntil(20_000) { ui.onAllNodesWithText("Lot opens at eight", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    companion object {
        private lateinit var backend: StubBackend

        @BeforeClass @JvmStatic fun start() { backend = Device.backend() }

        @AfterClass @JvmStatic fun stop() = backend.stop()
    }
}

package com.tordelix.wear

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.PutDataMapRequest
import com.tordelix.stubs.device.DataLayerStandIn
import com.tordelix.stubs.device.DataLayerStandIn.PHONE
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * MainWearActivity shows connecting, phone, sign-in and clock state from the phone's
 * /dealer/shift_state, and a clock slide sends /dealer/clock_toggle. The phone is the data-layer stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class WatchStateTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** Publishes the shift state as the phone's WearSyncManager does. */
    private fun phonePublishes(signedIn: Boolean, clockedIn: Boolean) {
        val req = PutDataMapRequest.create("/dealer/shift_state").apply {
            dataMap.putBoolean("isSignedIn", signedIn)
            dataMap.putBoolean("isClockedIn", clockedIn)
            dataMap.putString("zone", "")
            // A nanoTime stamp makes every publish differ, so a second publish with the same flags
            // still counts as a change.
            dataMap.putLong("ts", System.nanoTime())
        }.asPutDataRequest().setUrgent()
        DataLayerStandIn.dataClient(app, PHONE).putDataItem(req)
    }

    /**
     * waitUntil returns once any node has the text, and it fails the test after 5 seconds.
     */
    private fun shows(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun showsConnectingPhoneSignInAndClockState() {
        DataLayerStandIn.setConnected(false)
        val toPhone = mutableListOf<Pair<String, String>>()
        DataLayerStandIn.messageClient(app, PHONE).addListener(MessageClient.OnMessageReceivedListener {
            toPhone += it.path to String(it.data)
        })
        // Freezing the compose clock keeps the first Syncing… screen up long enough to assert it;
        // autoAdvance is turned back on before the offline state is awaited.
        rule.mainClock.autoAdvance = false
        ActivityScenario.launch(MainWearActivity::class.java).use {
            rule.onNodeWithText("Syncing…").assertExists()
            rule.mainClock.autoAdvance = true
            shows("Phone offline")

            DataLayerStandIn.setConnected(true)
            shows("Sign in")

            phonePublishes(signedIn = true, clockedIn = false)
            shows("Off the clock")
            shows("Clock in »")

            rule.slideClockThumb()
            rule.waitForIdle()
            // Exactly one message is expected: the watch asks to clock in because the phone last
            // published isClockedIn false.
            assertEquals(listOf("/dealer/clock_toggle" to "in"), toPhone)

            phonePublishes(signedIn = true, clockedIn = true)
            shows("On the lot")
            shows("Clock out »")
        }
    }
}

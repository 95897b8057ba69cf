package com.tordelix.wear

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.tordelix.android.wear.WearMessageListenerService
import com.tordelix.android.wear.WearSyncManager
import com.tordelix.core.supabase.DealerSupabase
import com.tordelix.stubs.StubBackend
import com.tordelix.stubs.device.DataLayerStandIn
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.gotrue.providers.builtin.Email
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A clock slide on the watch reaches the phone's WearMessageListenerService, which records the punch
 * (time_events, source watch_manual) in the backend stand-in and republishes the state the watch shows.
 * Both apps share one process here: the watch app runs, the phone's side is its WearSyncManager and its
 * listener service, joined by the data-layer stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class WatchToggleTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun shows(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Rows whose user_id is missing or not Sam's id are left out, since the null-safe chain makes
     * them compare unequal.
     */
    private fun samEvents() = backend.store.select("time_events") { it["user_id"]?.jsonPrimitive?.content == SAM }

    @Test
    fun watchClockSlideRecordsThePunchOnThePhone() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        DataLayerStandIn.setConnected(true)
        // The phone app's manifest service and DealerApp's start, signed in as Sam.
        DataLayerStandIn.listen(DataLayerStandIn.PHONE, WearMessageListenerService::class.java)
        // signInWith suspends, so runBlocking makes the session exist before WearSyncManager.init
        // and the launch.
        runBlocking {
            DealerSupabase.client.auth.signInWith(Email) {
                email = "sam.sales@harbor.example"
                password = "sales-pass-1"
            }
        }
        WearSyncManager.init(app)

        ActivityScenario.launch(MainWearActivity::class.java).use {
            shows("Off the clock")
            rule.slideClockThumb()

            // Each poll runs waitForIdle, so queued main-thread work moves on between checks of
            // the backend.
            rule.waitUntil(20_000) { rule.waitForIdle(); samEvents().isNotEmpty() }
            // single fails the test if the slide recorded more than one punch.
            val punch = samEvents().single()
            assertEquals("clock_in", punch["kind"]?.jsonPrimitive?.content)
            assertEquals("watch_manual", punch["source"]?.jsonPrimitive?.content)
            // The phone republishes the new state and the watch shows it.
            rule.waitUntil(20_000) {
                rule.waitForIdle()
                // The result is null until the watch holds the item, and null compares unequal to
                // true, which keeps the wait going.
                DataLayerStandIn.dataMap(DataLayerStandIn.WATCH, "/dealer/shift_state")?.getBoolean("isClockedIn") == true
            }
            shows("On the lot")
        }
    }

    companion object {
        private const val SAM = "a0000000-0000-4000-8000-000000000002"
        private lateinit var backend: StubBackend

        /** Before WearApp starts, so DealerSupabase points at the backend stand-in. */
        @BeforeClass @JvmStatic fun start() {
            backend = StubBackend.start()
            System.setProperty("tordelix.backend", backend.baseUrl)
        }

        @AfterClass @JvmStatic fun stop() = backend.stop()
    }
}

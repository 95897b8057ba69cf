/*
 * Signs in as the default user and checks the tab bar, the Schedule list and the Time tab against
 * rows the stub backend holds or the test inserts. Shifts and time events are written straight
 * into the store as rows built by row. They are dated relative to today, so the checks hold on any
 * run. The timesheet test also rewrites the organization's pay-period anchor, so the current
 * period's bounds, hours, overtime and pay can be worked out in advance.
 */
package com.tordelix.android.jobs

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.tordelix.android.device.Device
import com.tordelix.android.device.Device.ALEX
import com.tordelix.android.device.Device.SAM
import com.tordelix.android.device.Device.str
import com.tordelix.stubs.StubBackend
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The tabs, Schedule and Time. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ScheduleTimeJobsTest {
    @get:Rule val compose = mainActivityRule()

    /**
     * Text plus selectable picks the tab item itself, not a title with the same words.
     */
    private fun tab(label: String) = compose.onNode(hasText(label) and isSelectable())
    /**
     * Every value becomes a JSON string, including timestamps and ids.
     */
    private fun row(vararg p: Pair<String, String>) = JsonObject(p.associate { (k, v) -> k to JsonPrimitive(v) })

    @Before fun workManager() = startWorkManager()

    @After fun signOut() { runCatching { Device.signOut() } }

    @Test
    fun tabsAndPushedScreens() {
        compose.signInToToday()
        tab("Schedule").performClick()
        compose.waitForText("Site: Harbor Motors Main Lot", substring = true)
        // Checked only after the tab's content has loaded, so the selection has settled.
        tab("Schedule").assertIsSelected()
        tab("Time").performClick()
        compose.waitForText("Timesheet")
        tab("Messages").performClick()
        compose.waitForText("No conversations yet", substring = true)
        tab("Profile").performClick()
        compose.waitForText("Sam Carter")
        // A pushed screen hides the tab bar; back returns to the tab.
        compose.button("Time Off Requests").performClick()
        compose.waitForText("Time off")
        // No Today tab exists because the tab bar is hidden while a screen is pushed.
        tab("Today").assertDoesNotExist()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Sam Carter")
        tab("Today").performClick()
        compose.waitForText("Today's events")
    }

    @Test
    fun scheduleListsUpcomingShiftsWithSitesAndRefreshes() {
        compose.signInToToday()
        tab("Schedule").performClick()
        compose.waitUntil(10_000) {
            // The seeded data gives two scheduled shifts at the main-lot site. Waiting for both
            // keeps the swipe from happening before the list has loaded.
            compose.onAllNodesWithText("Site: Harbor Motors Main Lot • Scheduled").fetchSemanticsNodes().size == 2
        }
        // Three days ahead at 16:00 UTC and lasting eight hours (8 × 3600 s), so it counts as an
        // upcoming shift.
        val start = LocalDate.now(ZoneId.of("UTC")).plusDays(3).atTime(16, 0).toInstant(java.time.ZoneOffset.UTC)
        backend.store.insert("user_shifts", listOf(row(
            "org_id" to Device.ORG, "user_id" to SAM, "site_id" to "5a000000-0000-4000-8000-000000000002",
            "starts_at" to start.toString(), "ends_at" to start.plusSeconds(8 * 3600).toString(), "status" to "scheduled",
        )), SAM)
        // Swiping down the scrollable list refreshes it, and the inserted shift's site then
        // appears.
        compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        compose.waitForText("Site: Harbor Motors Service Center • Scheduled")
    }

    @Test
    fun timesheetShowsThePayPeriodHoursOvertimeAndPay() {
        // A biweekly period that began a week ago; one 8.5 h shift with a 30 min lunch six days ago.
        val zone = ZoneId.of("America/Los_Angeles")
        val today = LocalDate.now(zone)
        // Merges pay_period_anchor into the existing settings and keeps the other keys. The { true
        // } predicate updates every org row, and select().single() has already required there to
        // be exactly one.
        backend.store.update("orgs", JsonObject(mapOf("settings" to JsonObject(
            backend.store.select("orgs").single()["settings"]!!.jsonObject + ("pay_period_anchor" to JsonPrimitive(today.minusDays(7).toString())),
        )))) { true }
        val day = today.minusDays(6)
        // Wall-clock time on [day] in the Los Angeles zone, returned as an instant string.
        fun at(h: Int, m: Int = 0): String = day.atTime(h, m).atZone(zone).toInstant().toString()
        // Worked example: 08:00 to 17:00 is 9 h, and taking off the 30 min lunch leaves 8.5 h.
        backend.store.insert("time_events", listOf("clock_in" to at(8), "lunch_start" to at(12), "lunch_end" to at(12, 30), "clock_out" to at(17)).map { (kind, t) ->
            row("org_id" to Device.ORG, "user_id" to SAM, "kind" to kind, "source" to "app_manual", "occurred_at" to t, "created_at" to t)
        }, SAM)

        compose.signInToToday()
        tab("Time").performClick()
        // 8 h at $22.00 is $176.00, plus 0.5 h of overtime at $33.00 is $16.50, for a total of
        // $192.50.
        compose.waitForText("$192.50")
        val fmt = DateTimeFormatter.ofPattern("MMM d", Locale.US)
        // The anchor is today − 7 and a biweekly period spans 14 days, so it ends on today + 6.
        compose.onNodeWithText("Biweekly pay period · ${today.minusDays(7).format(fmt)} – ${today.plusDays(6).format(fmt)}").assertExists()
        compose.onNodeWithText("8.00 h").assertExists()
        compose.onNodeWithText("Overtime 0.50 h").assertExists()
        // The 8.5 h total is expected on exactly two nodes.
        compose.onAllNodesWithText("8.50 h").fetchSemanticsNodes().let { assertEquals(2, it.size) }
        compose.onNodeWithText("\$22.00/h · overtime \$33.00/h").assertExists()
    }

    companion object {
        /**
         * Shared by every test in the class.
         */
        private lateinit var backend: StubBackend

        @BeforeClass @JvmStatic fun start() { backend = Device.backend() }

        @AfterClass @JvmStatic fun stop() = backend.stop()
    }
}

/*
 * Drives the Today screen's clock controls against a stub backend that the companion starts once
 * for the whole class. Results are checked in the backend's time_events rows and stored photo
 * objects, in Robolectric's records of started services and activities, and in the Room punch
 * queue. freshDay runs before each test, empties time_events and turns the photo requirement off,
 * because both persist in the shared backend. Tests sign in with signInToToday, press buttons and
 * wait for text. The offline tests run their steps inside Device.whileBackendDown.
 */
package com.tordelix.android.jobs

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.tordelix.android.device.Device
import com.tordelix.android.device.Device.ALEX
import com.tordelix.android.device.Device.MAIN_LOT
import com.tordelix.android.device.Device.ORG
import com.tordelix.android.device.Device.SAM
import com.tordelix.android.device.Device.str
import com.tordelix.android.offline.OfflineDatabase
import com.tordelix.android.shift.ShiftForegroundService
import com.tordelix.stubs.StubBackend
import com.tordelix.stubs.device.LocationStandIn
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.TimeZone

/**
 * Clock in and out, required photos, breaks, the manual override and a flat-rate user's job on the Today
 * screen, and a punch and an override while the backend is down.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TimeClockJobsTest {
    @get:Rule val compose = mainActivityRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Gives one user's event kinds, SAM unless another is given, in the order Device.events
     * returns them.
     */
    private fun kinds(user: String = SAM) = Device.events(backend, user).map { it.str("kind") }
    /**
     * The !! make a punch with no metadata.photo_path fail the test with a NullPointerException.
     */
    private fun photoPath(e: JsonObject) = e["metadata"]!!.jsonObject["photo_path"]!!.jsonPrimitive.content

    @Before fun freshDay() {
        startWorkManager()
        // Deleting every row gives each test an empty day, so kinds() sees only that test's own
        // punches.
        backend.store.delete("time_events") { true }
        // Undoes the setting clockPunchesCarryTheRequiredPhoto turns on, which would otherwise
        // stay on for later tests.
        requirePhoto(false)
    }

    @After fun signOut() { runCatching { Device.signOut() } }

    private fun requirePhoto(on: Boolean) {
        // Reads the single orgs row's settings and adds or overwrites only require_clock_photo,
        // keeping the other keys. It then writes that object to every orgs row; single() fails if
        // the seed holds other than one org.
        backend.store.update("orgs", JsonObject(mapOf("settings" to JsonObject(
            backend.store.select("orgs").single()["settings"]!!.jsonObject + ("require_clock_photo" to JsonPrimitive(on)),
        )))) { true }
    }

    /** Answers the camera the Today screen opened with a small picture. */
    private fun takePhoto() {
        compose.button("Take photo").performClick()
        // Lets the click finish so the camera intent is recorded before it is looked for.
        compose.waitForIdle()
        val activity = shadowOf(compose.activity)
        // Takes started activities one by one until the image-capture one; first() throws if none
        // was started.
        val request = generateSequence { activity.nextStartedActivityForResult }
            .first { it.intent.action == MediaStore.ACTION_IMAGE_CAPTURE }
        // Answers RESULT_OK with a bitmap in the data extra, the small-thumbnail form of an
        // image-capture result.
        activity.receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putExtra("data", Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun clockInAndOut() {
        compose.signInToToday()
        // SAM's Today has no job button, while flatRateUserOpensAJob shows that ALEX's has one.
        compose.onNodeWithText("Open a job").assertDoesNotExist()
        compose.button("Clock in").performClick()
        compose.waitForText("Your shift is active.")
        assertEquals(listOf("clock_in"), kinds())
        assertEquals(MAIN_LOT, Device.events(backend).single().str("site_id"))
        // Clocking in starts ShiftForegroundService, and the application's shadow keeps that start
        // for reading here.
        assertEquals(ShiftForegroundService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        compose.button("Clock out").performClick()
        compose.waitForText("You are not on shift.")
        assertEquals(listOf("clock_in", "clock_out"), kinds())
        // Clocking out stops that same service.
        assertEquals(ShiftForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // Today's events list both punches (the button shows "Clock in" again).
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Clock out").fetchSemanticsNodes().size == 1 }
        compose.onAllNodesWithText("Clock in").assertCountEquals(2)
    }

    @Test
    fun clockPunchesCarryTheRequiredPhoto() {
        // Set before signing in, so Today already has the requirement when it loads.
        requirePhoto(true)
        compose.signInToToday()
        compose.waitForText("A photo is required to clock in.")
        compose.button("Clock in").performClick()
        // With the requirement on, Clock in first asks for a photo.
        compose.waitForText("Photo to clock in")
        takePhoto()
        // The hint turning to clock out shows the clock-in went through once the photo was given.
        compose.waitForText("A photo is required to clock out.")
        compose.button("Clock out").performClick()
        compose.waitForText("Photo to clock out")
        takePhoto()
        compose.waitForText("A photo is required to clock in.")

        val events = Device.events(backend)
        assertEquals(listOf("clock_in", "clock_out"), events.map { it.str("kind") })
        for (e in events) {
            // Each photo is stored under a path whose first segment is the user's id.
            assertEquals(SAM, photoPath(e).substringBefore('/'))
            assertNotNull(backend.storedObject("clock-photos", photoPath(e)))
        }
    }

    @Test
    fun restBreakAndLunch() {
        compose.signInToToday()
        compose.button("Clock in").performClick()
        compose.waitForText("Your shift is active.")
        compose.button("Rest break").performClick()
        compose.waitForText("On rest break")
        // During a rest break Lunch is disabled, and during lunch Rest break is.
        compose.button("Lunch").assertIsNotEnabled()
        compose.button("End break").performClick()
        compose.waitForText("Your shift is active.")
        compose.button("Lunch").performClick()
        compose.waitForText("At lunch")
        compose.button("Rest break").assertIsNotEnabled()
        compose.button("End lunch").performClick()
        compose.waitForText("Your shift is active.")
        // Each break is ended by its own button, which gives these five events in this order.
        assertEquals(listOf("clock_in", "break_start", "break_end", "lunch_start", "lunch_end"), kinds())
    }

    @Test
    fun manualOverrideWithPhotoAtTheNearestSite() {
        // Alex works at both sites (home: the Service Center) and stands at the Main Lot.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        LocationStandIn.setFix(37.7749, -122.4194)
        compose.signInToToday("alex.tech@harbor.example", "tech-pass-1")
        compose.button("Manual override").performClick()
        compose.waitForText("Add photo")
        takePhoto()
        // Manual override shows twice once the first override's row is listed under the button,
        // and three times after the skipped one below.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Manual override").fetchSemanticsNodes().size == 2 }
        // The photo is optional: skipping it still writes the override.
        compose.button("Manual override").performClick()
        compose.waitForText("Add photo")
        compose.button("No photo (skip)").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Manual override").fetchSemanticsNodes().size == 3 }

        // Takes the first two of ALEX's events: the override with a photo, then the skipped one.
        val (e, skipped) = Device.events(backend, ALEX)
        assertEquals(listOf("manual_override", MAIN_LOT, ORG), listOf(e.str("kind"), e.str("site_id"), e.str("org_id")))
        // The fix's latitude is stored as given, read back as the text 37.7749.
        assertEquals("37.7749", e.str("lat"))
        assertNotNull(backend.storedObject("clock-photos", photoPath(e)))
        // A skipped photo leaves metadata absent or JSON null, so the event has no photo path.
        assertEquals(listOf("manual_override", null), listOf(skipped.str("kind"), skipped["metadata"]?.takeUnless { it is JsonNull }))
    }

    @Test
    fun todaysEventsStartAtLocalMidnight() {
        // Pacific/Kiritimati is UTC+14, so its local midnight and the UTC midnight are far apart.
        val zone = ZoneId.of("Pacific/Kiritimati")
        val given = TimeZone.getDefault()
        // The JVM default zone is swapped so the app's day follows this zone; the finally below
        // restores it for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone(zone))
        try {
            // A clock-in between the UTC and the local midnight is today's only when the local day began first.
            val local = LocalDate.now(zone).atStartOfDay(zone).toInstant()
            val utc = LocalDate.now(ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toInstant()
            // at lies halfway between the two midnights. When UTC time is 10:00 or later, the
            // local date is a day ahead: local midnight is 10:00 UTC today, after the UTC
            // midnight, and at is 05:00 UTC, before the local day. Earlier than 10:00, local
            // midnight is 10:00 UTC yesterday and at is 17:00 UTC yesterday, inside the local day.
            val at = local.plus(Duration.between(local, utc).dividedBy(2))
            backend.store.insert("time_events", listOf(jsonRow("org_id" to ORG, "user_id" to SAM, "site_id" to MAIN_LOT,
                "kind" to "clock_in", "source" to "app_manual", "occurred_at" to "$at", "created_at" to "$at")), SAM)
            // The inserted clock-in leaves the shift active, so the button reads Clock out and any
            // Clock in text is the event's row.
            compose.signInToToday(loaded = "Your shift is active.")
            // Expects one row when at falls inside the local day and none when at comes before it.
            compose.onAllNodesWithText("Clock in").assertCountEquals(if (local < utc) 1 else 0)
        } finally {
            TimeZone.setDefault(given)
        }
    }

    @Test
    fun flatRateUserOpensAJob() {
        compose.signInToToday("alex.tech@harbor.example", "tech-pass-1")
        compose.button("Open a job").performClick()
        // A flat-rate account's job screen starts with no booked hours.
        compose.waitForText("No booked hours yet", substring = true)
        compose.onNodeWithText("Booked hours").assertExists()
        // Back leaves the job screen for Today.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Today's events")
    }

    @Test
    fun punchWhileTheBackendIsDownIsQueuedWithThePendingBadge() {
        compose.signInToToday()
        Device.whileBackendDown(::backend) {
            compose.button("Clock in").performClick()
            compose.waitForText("1 punch waiting to sync", substring = true)
            // The punch is read straight from the Room queue, inside runBlocking.
            val queued = runBlocking { OfflineDatabase.get(app).pendingPunchDao().allOrdered() }
            assertEquals(listOf("clock_in"), queued.map { it.kind })
            // No punch reached the backend's time_events.
            assertEquals(emptyList<Any>(), kinds())
        }
    }

    @Test
    fun manualOverrideWhileTheBackendIsDownShowsTheError() {
        compose.signInToToday()
        Device.whileBackendDown(::backend) {
            compose.button("Manual override").performClick()
            compose.waitForText("Add photo")
            compose.button("No photo (skip)").performClick()
            // Only an error message beginning with Error: is checked for.
            compose.waitForText("Error:", substring = true)
        }
    }

    companion object {
        /**
         * One backend for the whole class; freshDay, not a restart, clears its events between
         * tests.
         */
        private lateinit var backend: StubBackend

        @BeforeClass @JvmStatic fun start() { backend = Device.backend() }

        @AfterClass @JvmStatic fun stop() = backend.stop()
    }
}

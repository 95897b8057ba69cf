/*
 * Drives the staff screens under Profile (time off, availability, open shifts, kiosk) through the
 * real Compose UI. Each action is checked twice: on screen with see and has, and in the stub
 * backend's tables with server.store.select. Each test signs in and opens its screen with open(),
 * then taps and types through this package's helpers. One backend serves the whole class, and
 * nothing in this class resets its tables between tests. So checks that use single() or isEmpty()
 * hold only while no other test here leaves rows of that kind for the same user.
 */
package com.tordelix.android.jobs

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import com.tordelix.android.device.Device
import com.tordelix.android.device.Device.ALEX
import com.tordelix.android.device.Device.ORG
import com.tordelix.android.device.Device.SAM
import com.tordelix.stubs.StubBackend
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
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

/** Time off, availability, open shifts and the kiosk, as Profile opens them. */
@RunWith(RobolectricTestRunner::class)
// No wider than 320dp: wider, a dialog holding a text field never lets Compose idle (robolectric#8460).
@Config(qualifiers = "w320dp-h1400dp", instrumentedPackages = ["com.tordelix.android.jobs.staff"])
class StaffJobsTest {
    @get:Rule val ui = mainActivityRule()

    /**
     * runCatching means a failing sign-out never fails a test that passed or hides the error of
     * one that failed.
     */
    @After fun signOut() { runCatching { Device.signOut() } }

    /**
     * The order matters: sign in first, then open the Profile tab, then the entry on it.
     */
    private fun open(entry: String) {
        ui.signIn()
        ui.tap("Profile")
        ui.tap(entry)
    }

    /**
     * Gives the rows of a table that belong to one user, SAM unless another is given; values are
     * read back as text with v().
     */
    private fun rows(table: String, user: String = SAM) = server.store.select(table) { it.v("user_id") == user }

    @Test
    fun timeOffBalancesFileAndCancel() {
        open("Time Off Requests")
        // 40 h and 16 h are balances from the seeded data. The first is waited for so the screen
        // has loaded before the second is checked without waiting.
        ui.see("40 h")
        assertTrue(ui.has("16 h"))
        ui.tap("Request off")
        ui.type("Hours (optional, e.g. 4)", "8")
        ui.type("Note (optional)", "Dentist")
        ui.tap("Submit")
        ui.see("Requested")
        ui.see("Dentist")
        val request = rows("time_off_requests").single()
        // Hours typed as 8 come back as 8.0, so the column holds a decimal number; starts_on is
        // today because no date was picked.
        assertEquals(listOf("pto", LocalDate.now().toString(), "8.0", "pending"),
            listOf("kind", "starts_on", "hours", "status").map { request.v(it) })

        ui.tap("Cancel")
        // The first Cancel opens a confirmation and Cancel request confirms it. The row is marked
        // cancelled rather than removed, since single() still finds it.
        ui.tap("Cancel request")
        ui.see("Cancelled")
        assertEquals("cancelled", rows("time_off_requests").single().v("status"))
    }

    @Test
    fun timeOffEndingBeforeItStartsCannotBeSubmitted() {
        open("Time Off Requests")
        ui.tap("Request off")
        // Index 1 is the second date field's Pick button, which gets yesterday while the start
        // stays at today.
        ui.tap("Pick", 1)
        ui.node(hasContentDescription("Switch to text input mode"), "the input mode switch").performClick()
        val yesterday = LocalDate.now().minusDays(1)
        // In text input mode the date is typed as eight digits, month then day then year, with no
        // separators.
        ui.type("Date", yesterday.format(DateTimeFormatter.ofPattern("MMddyyyy")))
        ui.tap("OK")
        ui.see(yesterday.toString())
        // With the end a day before the start, Submit stays disabled.
        ui.node(clickable("Submit"), "Submit").assertIsNotEnabled()
    }

    @Test
    fun availabilityAddEditDelete() {
        open("Availability")
        // Index 1 is the second + Add button, which the next line shows opens Monday.
        ui.tap("+ Add", 1)
        ui.see("Monday hours")
        ui.tap("Save")
        ui.see("9:00 AM – 5:00 PM")
        fun window() = rows("user_availability").single()
        // The default window is 540 to 1020 minutes after midnight (9 × 60 and 17 × 60), shown as
        // 9:00 AM – 5:00 PM; weekday 1 is Monday.
        assertEquals(listOf("1", "540", "1020", "true"), listOf("weekday", "start_min", "end_min", "is_available").map { window().v(it) })

        ui.tap("Edit")
        ui.tap("Pick", 1)
        // Picking 7 on the dial keeps the PM of the old 5:00 PM end, so the new end is 19 × 60 =
        // 1140.
        ui.node(hasContentDescription("7 o'clock"), "7 o'clock").performClick()
        ui.tap("OK")
        ui.tap("Save")
        ui.see("9:00 AM – 7:00 PM")
        assertEquals("1140", window().v("end_min"))

        ui.tap("Delete")
        ui.see("Delete availability?")
        ui.tap("Delete")
        ui.until("the window is deleted") { rows("user_availability").isEmpty() }
        // Seven Unavailable labels mean every day, Monday included, has no window again.
        ui.until("the day shows as unavailable") { ui.onAllNodesWithText("Unavailable", useUnmergedTree = true).fetchSemanticsNodes().size == 7 }
    }

    @Test
    fun availabilityEndNotAfterStartIsRefused() {
        open("Availability")
        ui.tap("+ Add", 2)
        // Tapping AM turns the default 5:00 PM end into 5:00 AM, which is 300 minutes and before
        // the 540 of the 9:00 AM start.
        ui.tap("Pick", 1)
        ui.tap("AM")
        ui.tap("OK")
        ui.see("End must be after start.")
        ui.node(clickable("Save"), "Save").assertIsNotEnabled()
        assertTrue(rows("user_availability").isEmpty())
    }

    @Test
    fun openShiftsListAndClaim() {
        open("Open Shifts")
        ui.see("Saturday sales floor cover")
        assertTrue(ui.has("Harbor Motors Main Lot"))
        ui.tap("Claim")
        ui.see("Claim this shift?")
        ui.tap("Claim")
        ui.see("You've got it — shift claimed.")
        // After the claim the list is empty, so the seeded cover was the only open shift listed.
        ui.see("No open shifts right now")
        val cover = server.store.select("cover_requests") { it.v("id") == SEEDED_COVER }.single()
        assertEquals("filled" to SAM, cover.v("status") to cover.v("filled_by_user_id"))
    }

    @Test
    fun claimingAShiftSomeoneTookFirstSaysItWasTaken() {
        // Starts before the seeded cover, so its row comes first.
        val start = Instant.now().plus(1, ChronoUnit.DAYS)
        val id = server.store.insert("cover_requests", listOf(jsonRow("org_id" to ORG, "shift_start" to start.toString(),
            "shift_end" to start.plus(8, ChronoUnit.HOURS).toString(), "description" to "Sunday lot cover")), null).single().v("id")
        open("Open Shifts")
        ui.see("Sunday lot cover")
        // The row is filled after the list has loaded, so the screen still offers it as open.
        server.store.update("cover_requests", jsonRow("status" to "filled", "filled_by_user_id" to ALEX)) { it.v("id") == id }
        // Index 0 is the first Claim button, which is the inserted cover's row.
        ui.tap("Claim", 0)
        ui.tap("Claim")
        ui.see("That shift was just claimed by someone else.")
        // The earlier fill by ALEX stays; the app's claim did not overwrite it.
        assertEquals(ALEX, server.store.select("cover_requests") { it.v("id") == id }.single().v("filled_by_user_id"))
    }

    @Test
    fun kioskPunchesAtTheChosenSite() {
        open("Kiosk Mode")
        ui.see("Enter your PIN to clock in")
        // The first No site control opens the site choice, and the punch below must carry the
        // chosen site's id.
        ui.tap("No site", 0)
        ui.tap("Harbor Motors Service Center")
        "2468".forEach { ui.tap("$it") }
        // The PIN is entered one digit at a time on the pad; the seeded PIN belongs to ALEX, whose
        // punch is checked below.
        ui.tap("Clock In")
        ui.see("Alex Kim")
        assertTrue(ui.has("Clocked in"))
        val punch = rows("time_events", ALEX).single()
        assertEquals(listOf("clock_in", "kiosk", SERVICE_CENTER), listOf("kind", "source", "site_id").map { punch.v(it) })
    }

    @Test
    fun unknownKioskPinIsRefusedAndClearsThePad() {
        open("Kiosk Mode")
        // Counted before the attempt so the check below holds whatever rows earlier tests left.
        val events = server.store.select("time_events").size
        "0000".forEach { ui.tap("$it") }
        ui.tap("Clock In")
        ui.see("PIN not recognized")
        // A disabled Clock In shows the pad was cleared after the refusal.
        ui.node(clickable("Clock In"), "Clock In").assertIsNotEnabled()
        assertEquals(events, server.store.select("time_events").size)
    }

    companion object {
        const val SEEDED_COVER = "c0000000-0000-4000-8000-000000000001"
        const val SERVICE_CENTER = "5a000000-0000-4000-8000-000000000002"
        /**
         * Shared by every test in the class: it is started once before them and stopped after the
         * last.
         */
        lateinit var server: StubBackend

        @BeforeClass @JvmStatic fun start() { server = Device.backend() }

        @AfterClass @JvmStatic fun stop() = server.stop()
    }
}

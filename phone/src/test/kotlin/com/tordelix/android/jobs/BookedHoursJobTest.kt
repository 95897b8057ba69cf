/*
 * Drives the UI to book, edit and delete a flagged-hours entry for Alex. After each step it checks
 * both the row shown on screen and the flagged_hours rows in the stub backend. The backend is
 * started once for the class, and every test is signed out afterwards.
 */
package com.tordelix.android.jobs

import com.tordelix.android.device.Device
import com.tordelix.android.device.Device.ALEX
import com.tordelix.stubs.StubBackend
import java.time.LocalDate
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A flat-rate user's booked hours, as Today's "Open a job" opens them. */
@RunWith(RobolectricTestRunner::class)
// No wider than 320dp: wider, a dialog holding a text field never lets Compose idle (robolectric#8460).
@Config(qualifiers = "w320dp-h1400dp", instrumentedPackages = ["com.tordelix.android.jobs.booked"])
class BookedHoursJobTest {
    @get:Rule val ui = mainActivityRule()

    /**
     * Errors from sign-out are swallowed, so they never replace the test's own result.
     */
    @After fun signOut() { runCatching { Device.signOut() } }

    @Test
    fun bookedHoursAddEditDelete() {
        // Re-read from the store on every call, so each assertion sees the current rows.
        fun rows() = server.store.select("flagged_hours") { it.v("user_id") == ALEX }
        ui.signIn("alex.tech@harbor.example", "tech-pass-1")
        ui.tap("Open a job")
        ui.see("No booked hours yet", substring = true)

        ui.tap("Book hours")
        ui.type("Work order", "48213")
        ui.type("Flagged hours", "2.5")
        ui.tap("Save")
        // The device's date as ISO yyyy-MM-dd, which is also what occurred_on is stored as.
        val today = LocalDate.now().toString()
        ui.see("$today · 2.5 h")
        assertEquals(listOf("48213", "2.5", today), listOf("work_order", "flagged_hours", "occurred_on").map { rows().single().v(it) })

        ui.tap("Edit")
        // Only the hours are changed; the single() below proves that the edit updated the row
        // instead of adding one.
        ui.type("Flagged hours", "3.25")
        ui.tap("Save")
        ui.see("$today · 3.25 h")
        assertEquals("3.25", rows().single().v("flagged_hours"))

        ui.tap("Delete")
        // The first Delete opens a confirmation dialog; the second one is that dialog's button.
        ui.see("Delete booked hours?")
        ui.tap("Delete")
        ui.see("No booked hours yet", substring = true)
        assertEquals(0, rows().size)
    }

    companion object {
        lateinit var server: StubBackend

        @BeforeClass @JvmStatic fun start() { server = Device.backend() }

        @AfterClass @JvmStatic fun stop() = server.stop()
    }
}

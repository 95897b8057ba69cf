/*
 * Signs in as seeded users and walks the Profile tab's screens against the stub backend. After
 * each action it checks the backend's users, support_tickets and user_sms_reminders rows and the
 * Supabase client's session. Sign-out and account deletion are each checked from two sides: the
 * client holds no session, and the backend refuses the access token captured beforehand. The SMS
 * flow runs from verifying a phone with the code the backend recorded, through adding and toggling
 * a reminder, to removing the phone. A last test seeds a phone and keeps the backend down so that
 * removal fails.
 */
package com.tordelix.android.jobs

import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import com.tordelix.android.device.Device
import com.tordelix.android.device.Device.MARIA
import com.tordelix.android.device.Device.SAM
import com.tordelix.core.supabase.DealerSupabase
import com.tordelix.stubs.StubBackend
import io.github.jan.supabase.gotrue.auth
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Profile tab, account deletion, problem reports and SMS reminders, and a removal that fails. */
@RunWith(RobolectricTestRunner::class)
// No wider than 320dp: wider, a dialog holding a text field never lets Compose idle (robolectric#8460).
@Config(qualifiers = "w320dp-h1400dp", instrumentedPackages = ["com.tordelix.android.jobs.profile"])
class ProfileJobsTest {
    @get:Rule val ui = mainActivityRule()

    @After fun signOut() { runCatching { Device.signOut() } }

    /**
     * singleOrNull, so a deleted user reads as null instead of throwing.
     */
    private fun user(id: String) = server.store.select("users") { it.v("id") == id }.singleOrNull()

    /**
     * True when the backend's auth lookup throws for [token]; any exception counts as a rejection.
     */
    private fun tokenRejected(token: String) = runCatching { server.auth.userId(token) }.isFailure

    @Test
    fun profileShowsTheUserAndSignsOut() {
        ui.signIn()
        ui.tap("Profile")
        ui.see("Sam Carter")
        listOf("sam.sales@harbor.example", "Hourly", "Connected").forEach { assertTrue(it, ui.has(it)) }
        // Captured before signing out so the same token can be tried against the backend
        // afterwards.
        val token = DealerSupabase.client.auth.currentAccessTokenOrNull()!!

        ui.tap("Sign out")
        ui.see("Work email")
        assertNull(DealerSupabase.client.auth.currentSessionOrNull())
        assertTrue(tokenRejected(token))
    }

    @Test
    fun deleteAccount() {
        // The deleted account is MARIA's; the other tests in this class sign in as the default
        // user.
        ui.signIn("maria.manager@harbor.example", "manager-pass-1")
        ui.tap("Profile")
        ui.see("Maria Alvarez")
        val token = DealerSupabase.client.auth.currentAccessTokenOrNull()!!
        ui.tap("Delete Account")
        ui.see("Delete account?")
        ui.tap("Delete")
        ui.see("Work email")
        // Both the users row and the auth account must be gone, not just the session.
        assertNull(user(MARIA))
        assertNull(server.auth.accountById(MARIA))
        assertNull(DealerSupabase.client.auth.currentSessionOrNull())
        assertTrue(tokenRejected(token))
    }

    @Test
    fun reportAProblem() {
        ui.signIn()
        ui.tap("Profile")
        ui.tap("Report a Problem")
        ui.tap("Feature")
        ui.type("Subject", "Dark mode")
        ui.type("Description", "  Please add a dark theme. ")
        ui.tap("Submit")
        ui.see("Thanks — your report was sent.")
        val ticket = server.store.select("support_tickets").single()
        // The expected values show three rules: "Feature" is stored as "feature", the typed
        // description loses its leading and trailing spaces, and a new ticket starts as "open".
        assertEquals(listOf(SAM, "feature", "Dark mode", "Please add a dark theme.", "open"),
            listOf("user_id", "type", "subject", "description", "status").map { ticket.v(it) })
    }

    @Test
    fun smsRemindersVerifyAddToggleRemove() {
        ui.signIn()
        ui.tap("Profile")
        ui.tap("Notification Preferences")
        var rounds = 0
        // The condition turns true only on its eleventh check, giving the screen that many rounds
        // to finish reading the current opt-in state before anything is typed.
        ui.until("the opt-in state is read") { ++rounds > 10 } // it would overwrite the number typed
        ui.type("Phone number", "+14155550102")
        ui.tap("Send verification code")
        ui.see("Code sent to +14155550102")
        // Types the code the backend recorded for SAM, as a user would from the text message.
        ui.type("6-digit code", server.lastSmsCode(SAM)!!)
        ui.see("Phone: +14155550102")
        assertEquals("+14155550102", user(SAM)!!.v("sms_phone"))
        assertTrue(user(SAM)!!.v("sms_opt_in_at") != null)

        ui.tap("Add")
        ui.see("New reminder")
        // Shift-based kinds offer the offsets; each chip says its own time.
        ui.onAllNodes(isSelectable())[1].performClick()
        // Picking the second chip showed offset choices such as this one. The first chip is picked
        // again next, and the saved row is a fixed 08:00 reminder on weekdays.
        ui.see("90 min")
        ui.onAllNodes(isSelectable())[0].performClick()
        ui.tap("Save")
        ui.see("08:00 · Mo Tu We Th Fr")
        fun reminder() = server.store.select("user_sms_reminders") { it.v("user_id") == SAM }.single()
        assertEquals(listOf("custom", "08:00:00", "fixed_time", "true"),
            listOf("kind", "time_of_day", "trigger_kind", "enabled").map { reminder().v(it) })

        ui.node(isToggleable(), "the switch").performClick()
        ui.node(isToggleable() and isOff(), "the switch turned off")
        // Toggling writes through to the backend at once, not only on screen.
        assertEquals("false", reminder().v("enabled"))

        ui.tap("Remove / change phone")
        ui.see("Send verification code")
        // Removing the phone clears the opt-in time, and the form returns to its first step.
        assertNull(user(SAM)!!.v("sms_opt_in_at"))
    }

    @Test
    fun aFailedPhoneRemovalKeepsThePhone() {
        // Seeds a verified phone directly so the test starts at the removal step.
        server.store.update("users", jsonRow("sms_phone" to "+14155550102", "sms_opt_in_at" to "2026-01-05T08:00:00Z")) { it.v("id") == SAM }
        ui.signIn()
        ui.tap("Profile")
        ui.tap("Notification Preferences")
        ui.see("Phone: +14155550102")
        Device.whileBackendDown(::server) {
            ui.tap("Remove / change phone")
            ui.see("Couldn't remove the phone", substring = true)
            // The phone must still be shown after the failure, not dropped.
            assertTrue(ui.has("Phone: +14155550102"))
        }
    }

    companion object {
        lateinit var server: StubBackend

        @BeforeClass @JvmStatic fun start() { server = Device.backend() }

        @AfterClass @JvmStatic fun stop() = server.stop()
    }
}

/*
 * Tests sign-in from the first screen onward against a stub backend, typing into the form's text
 * fields by position. The tests cover the emailed-code path with the code the backend recorded,
 * the form's error and disabled states, the forgot-password Custom Tab, and the location-consent
 * prompt. The consent test runs three phases in one process. First, consent is recorded and
 * cached. Next, a pending audit row is resent when the activity resumes. Last, "Not now" keeps the
 * prompt away for another user even after the activity is recreated. The session is dropped after
 * each test.
 */
package com.tordelix.android.jobs

import android.app.Application
import android.content.Intent
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.tordelix.android.consent.ConsentCache
import com.tordelix.android.device.Device
import com.tordelix.android.device.Device.ALEX
import com.tordelix.android.device.Device.SAM
import com.tordelix.android.device.Device.str
import com.tordelix.core.consent.LocationConsent
import com.tordelix.core.supabase.DealerSupabase
import com.tordelix.stubs.StubBackend
import io.github.jan.supabase.gotrue.auth
import java.net.URL
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Password and emailed-code sign-in, forgot password, the consent prompt and the sign-in form's checks.
 * A sandbox of its own: "Not now" holds for the process.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", instrumentedPackages = ["com.tordelix.android.jobs.signin"])
class SignInJobsTest {
    @get:Rule val compose = mainActivityRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val sam = "sam.sales@harbor.example"

    /**
     * Text fields in tree order: 0 is the e-mail field, and 1 is the password or code field.
     */
    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]
    /**
     * Null when no one is signed in.
     */
    private fun signedInUser() = DealerSupabase.client.auth.currentUserOrNull()?.id

    @Before fun workManager() = startWorkManager()

    @After fun signOut() { runCatching { Device.signOut() } }

    @Test
    fun passwordSignInOpensToday() {
        compose.waitForText("Sign in")
        field(0).performTextInput(sam)
        field(1).performTextInput("sales-pass-1")
        compose.button("Sign in").performClick()
        compose.waitForText("Today's events")
        assertEquals(SAM, signedInUser())
    }

    @Test
    fun emailedCodeSignInOpensToday() {
        compose.button("Magic link").performClick()
        field(0).performTextInput(sam)
        compose.button("Email me a code").performClick()
        compose.waitForText("Verify code")
        // Types the last code the backend recorded for the address, as a user would from the mail.
        field(1).performTextInput(backend.lastOtp(sam)!!)
        compose.button("Verify code").performClick()
        compose.waitForText("Today's events")
        assertEquals(SAM, signedInUser())
        // After a successful verify, the backend has no code left for the address.
        assertNull("the code is used up", backend.lastOtp(sam))
    }

    @Test
    fun signInFormRejectsAWrongPasswordAndAnAddressWithoutAt() {
        field(0).performTextInput(sam)
        field(1).performTextInput("not-the-password")
        compose.button("Sign in").performClick()
        compose.waitForText("Invalid login credentials", substring = true)
        // After a failed attempt, the button can be used again and no session exists.
        compose.button("Sign in").assertIsEnabled()
        assertNull(signedInUser())

        compose.button("Magic link").performClick()
        // Replacement rather than input, because the field still holds the full address. Without
        // an @, the send button stays disabled.
        field(0).performTextReplacement("sam.sales")
        compose.onNodeWithText("Email me a code").assertIsNotEnabled()
    }

    @Test
    fun forgotPasswordOpensTheWebPageInACustomTab() {
        compose.button("Forgot password?").performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // EXTRA_SESSION marks the intent as a Custom Tabs launch rather than a plain browser view.
        assertTrue(intent.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        assertEquals("${backend.baseUrl}/forgot-password", intent.dataString)
        // Fetches the page over HTTP from the stub backend to check that it is the reset form.
        assertTrue(URL(intent.dataString).readText().contains("Send reset link"))
    }

    @Test
    fun consentPromptRecordsConsentOrWaitsForTheSession() {
        // "I consent": cached for the user and recorded in consent_records.
        compose.signInToToday()
        // Recording happens asynchronously after the tap, so the test polls instead of reading at
        // once.
        Device.waitUntil("the consent row is recorded") { consentRows(SAM).isNotEmpty() }
        val row = consentRows(SAM).single()
        assertEquals(LocationConsent.KIND to LocationConsent.VERSION, row.str("kind") to row.str("version"))
        // The cache must hold exactly this entry for SAM at the current consent version.
        Device.waitUntil("the cache is synced") { ConsentCache.load(app) == ConsentCache.Entry(SAM, LocationConsent.VERSION) }

        // An audit row still pending is sent again when the app resumes.
        backend.store.delete("consent_records") { true }
        // Emptying consent_records and saving a pending entry sets up a consent whose audit row
        // never reached the backend.
        ConsentCache.save(app, ConsentCache.Entry(SAM, LocationConsent.VERSION, pendingSync = true))
        // Stepping back to STARTED and forward to RESUMED fires a resume without recreating the
        // activity.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        // Sent means one row is back in the table and the entry is no longer pending.
        Device.waitUntil("the pending row is sent") { consentRows(SAM).size == 1 && ConsentCache.load(app)?.pendingSync == false }

        // "Not now": nothing recorded, and no prompt again in this session.
        Device.signOut()
        compose.waitForText("Forgot password?")
        Device.signIn("alex.tech@harbor.example", "tech-pass-1")
        compose.waitForText("Not now")
        compose.onNodeWithText("Not now").performClick()
        compose.waitForNoText("Not now")
        // Recreating the activity keeps the process, so the declined prompt must stay hidden.
        compose.activityRule.scenario.recreate()
        compose.waitForText("Today's events")
        // Idle first, so the prompt's absence is checked after every pending recomposition.
        compose.waitForIdle()
        compose.onNodeWithText("I consent").assertDoesNotExist()
        // Declining records nothing for ALEX.
        assertEquals(emptyList<Any>(), consentRows(ALEX))
    }

    private fun consentRows(user: String) = backend.store.select("consent_records") { it.str("user_id") == user }

    companion object {
        private lateinit var backend: StubBackend

        @BeforeClass @JvmStatic fun start() { backend = Device.backend() }

        @AfterClass @JvmStatic fun stop() = backend.stop()
    }
}

/*
 * Sends an invite link to MainActivity twice, against a stub backend started once for the class.
 * The first time it is the launch intent while signed out. The second time it arrives as a new
 * intent to the running activity, after an emailed-code sign-in. WorkManager is set up before each
 * test and the session is dropped after it. The final checks read the backend's invites and users
 * tables to confirm that accepting tied the invite to the signed-in account and gave that user the
 * organization and its role.
 */
package com.tordelix.android.jobs

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.tordelix.android.MainActivity
import com.tordelix.android.device.Device
import com.tordelix.android.device.Device.ORG
import com.tordelix.android.device.Device.str
import com.tordelix.core.repository.AuthRepository
import com.tordelix.stubs.StubBackend
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** An /i/<token> link, cold (signed out: web sign-up) and warm (signed in: accept in the app). */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class InviteJobTest {
    /**
     * An empty rule launches no activity of its own, so it sees the one ActivityScenario starts
     * with the link. StandardTestDispatcher queues effects instead of running them at once.
     */
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val jordan = "jordan.new@harbor.example"
    /**
     * Each call builds a fresh intent, so the warm start delivers a new object rather than the
     * launch intent. setClass pins it to MainActivity instead of letting the URL resolve it.
     */
    private fun link() = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.invite-portal.example/i/welcome-jordan"))
        .setClass(app, MainActivity::class.java)

    @Before fun workManager() = startWorkManager()

    /**
     * runCatching keeps a failed or redundant sign-out from failing the test.
     */
    @After fun signOut() { runCatching { Device.signOut() } }

    @Test
    fun inviteLinkColdAndWarmStart() {
        // Not closed: the scenario tracks the activity by its launch intent, which accepting replaces.
        ActivityScenario.launch<MainActivity>(link()).let { scenario ->
            // Cold start, signed out: the web sign-up opens in a Custom Tab, the app shows sign-in.
            compose.waitForText("Forgot password?")
            // The started activity's data is the backend's base URL plus the invite path, so the
            // link's own host is replaced by the backend's before the sign-up page opens.
            assertEquals("${backend.baseUrl}/i/welcome-jordan", shadowOf(app).nextStartedActivity.dataString)

            // Jordan signs in with an e-mailed code.
            compose.signInToToday(signIn = {
                runBlocking { AuthRepository().sendMagicOtp(jordan); AuthRepository().verifyOtp(jordan, backend.lastOtp(jordan)!!) }
            })
            // The sign-in above goes through AuthRepository inside runBlocking, and passing it as
            // signIn still lets signInToToday clear the consent cache and answer the prompt. The
            // account id is read from the backend's auth store so the later rows can be compared
            // with it.
            val uid = backend.auth.account(jordan)!!.id

            // Warm start: the link reaches the running activity.
            scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, link()) }
            // callActivityOnNewIntent hands the link to the live activity as onNewIntent would, so
            // the acceptance prompt has to appear without a relaunch.
            compose.waitForText("Accept your invitation to join Harbor Motors.")
            compose.button("Accept invite").performClick()
            compose.waitForText("All set.")
            // single() also requires the store to hold exactly one invite.
            val invite = backend.store.select("invites").single()
            assertEquals(uid, invite.str("used_by"))
            val user = backend.store.select("users") { it.str("id") == uid }.single()
            // Compared as a pair, so a failure shows both the organization and the role at once.
            assertEquals(ORG to "staff", user.str("org_id") to user.str("role"))

            compose.button("Continue").performClick()
            compose.waitForText("Today's events")
        }
    }

    companion object {
        private lateinit var backend: StubBackend

        @BeforeClass @JvmStatic fun start() { backend = Device.backend() }

        @AfterClass @JvmStatic fun stop() = backend.stop()
    }
}

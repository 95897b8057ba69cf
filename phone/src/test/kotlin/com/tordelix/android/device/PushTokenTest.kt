package com.tordelix.android.device

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.tordelix.android.MainActivity
import com.tordelix.android.consent.ConsentManager
import com.tordelix.android.device.Device.SAM
import com.tordelix.android.device.Device.str
import com.tordelix.stubs.StubBackend
import com.tordelix.stubs.device.FcmStandIn
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The FCM token is upserted to devices at sign-in (RootNav) and when FCM rotates it. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.tordelix.android.device.pushtoken"])
class PushTokenTest {
    @get:Rule val ui = createEmptyComposeRule()

    /**
     * The push tokens of Sam's devices rows, in store order.
     */
    private fun tokens() = backend.store.select("devices") { it.str("user_id") == SAM }.map { it.str("push_token") }

    @Test
    fun tokenIsRegisteredAtSignInAndOnRotation() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        ConsentManager.declineForSession()
        // Launched before sign-in, because the token is registered at sign-in.
        ActivityScenario.launch(MainActivity::class.java).use {
            Device.signIn()
            ui.waitUntil(20_000) { tokens() == listOf(FcmStandIn.token()) }
            assertEquals("android", backend.store.select("devices").single().str("platform"))

            val rotated = FcmStandIn.rotateToken(app)
            // Membership, not equality, so the test passes whether the old token's row is replaced
            // or kept.
            ui.waitUntil(20_000) { rotated in tokens() }
        }
    }

    companion object {
        private lateinit var backend: StubBackend

        @BeforeClass @JvmStatic fun start() { backend = Device.backend() }

        @AfterClass @JvmStatic fun stop() = backend.stop()
    }
}

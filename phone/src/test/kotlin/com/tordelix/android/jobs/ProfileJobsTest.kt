package com.tordelix.android.jobs

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import com.tordelix.android.MainActivity
import com.tordelix.android.device.Device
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

/** J21-J24: the Profile tab, account deletion, problem reports and SMS reminders. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp", instrumentedPackages = ["com.tordelix.android.jobs.profile"])
class ProfileJobsTest {
    @get:Rule val ui = jobsRule()

    @After fun signOut() { runCatching { Device.signOut() } }

    private fun user(id: String) = server.store.select("users") { it.v("id") == id }.singleOrNull()

    private fun tokenRejected(token: String) = runCatching { server.auth.userId(token) }.isFailure

    @Test
    fun j21_profileShowsTheUserAndSignsOut() {
        ui.signIn()
        ui.tap("Profile")
        ui.see("Sam Carter")
        listOf("sam.sales@harbor.example", "Hourly", "Connected").forEach { assertTrue(it, ui.has(it)) }
        val token = DealerSupabase.client.auth.currentAccessTokenOrNull()!!

        ui.tap("Sign out")
        ui.see("Work email")
        assertNull(DealerSupabase.client.auth.currentSessionOrNull())
        assertTrue(tokenRejected(token))
    }

    @Test
    fun j22_deleteAccount() {
        ui.signIn("maria.manager@harbor.example", "manager-pass-1")
        ui.tap("Profile")
        ui.see("Maria Alvarez")
        val token = DealerSupabase.client.auth.currentAccessTokenOrNull()!!
        ui.tap("Delete Account")
        ui.see("Delete account?")
        ui.tap("Delete")
        ui.see("Work email")
        assertNull(user(MARIA))
        assertNull(server.auth.accountById(MARIA))
        assertNull(DealerSupabase.client.auth.currentSessionOrNull())
        assertTrue(tokenRejected(token))
    }

    companion object {
        const val MARIA = "a0000000-0000-4000-8000-000000000001"
        lateinit var server: StubBackend

        @BeforeClass @JvmStatic fun start() { server = Device.backend() }

        @AfterClass @JvmStatic fun stop() = server.stop()
    }
}

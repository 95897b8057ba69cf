/*
 * Plays the watch side of the Wear data layer through DataLayerStandIn. It reads the shift state
 * the phone publishes to the watch and sends toggle messages to the phone's listener service. Each
 * toggle waits for the next publish, detected by a changed ts, and the test checks both the flags
 * and the punches written with the watch source. The steps are in order: signed out, signed in,
 * four toggles, signed out, then one more toggle.
 */
package com.tordelix.android.device

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.wearable.DataMap
import com.tordelix.android.device.Device.str
import com.tordelix.android.wear.WearMessageListenerService
import com.tordelix.stubs.StubBackend
import com.tordelix.stubs.device.DataLayerStandIn
import com.tordelix.stubs.device.DataLayerStandIn.PHONE
import com.tordelix.stubs.device.DataLayerStandIn.WATCH
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** WearSyncManager publishes the shift state to the watch; the watch's toggles record punches. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.tordelix.android.device.wearsync"])
class WearSyncTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** The shift state as the watch has it. */
    private fun state(): DataMap? = DataLayerStandIn.dataMap(WATCH, "/dealer/shift_state")

    /**
     * In order: signed in, clocked in, rest break, lunch. A null map gives four nulls, which never
     * equals the all-false signed-out state.
     */
    private fun flags(map: DataMap?) = listOf("isSignedIn", "isClockedIn", "isOnRestBreak", "isOnLunch").map { map?.getBoolean(it) }

    /** The watch sends [path]; waits for the phone's next publish and returns it. */
    private fun toggle(path: String): DataMap {
        // The last publish's ts, or null before anything has been published.
        val before = state()?.getLong("ts")
        DataLayerStandIn.messageClient(app, WATCH).sendMessage(PHONE, path, ByteArray(0))
        // Any publish with a new ts counts, even when the flags are unchanged, as in the
        // signed-out toggle below.
        Device.waitUntil("the phone republishes after $path") { state()?.getLong("ts") != before }
        return state()!!
    }

    @Test
    fun shiftStateIsPublishedAndWatchTogglesArePunched() {
        DataLayerStandIn.listen(PHONE, WearMessageListenerService::class.java)
        // The phone publishes a signed-out state even before anyone signs in.
        Device.waitUntil("the signed-out state is published") { flags(state()) == listOf(false, false, false, false) }

        Device.signIn()
        Device.waitUntil("the signed-in state is published") { state()?.getBoolean("isSignedIn") == true }
        assertEquals(listOf(true, false, false, false), flags(state()))

        // Each toggle flips one state: clock in, break start, break end, then lunch start.
        assertEquals(listOf(true, true, false, false), flags(toggle("/dealer/clock_toggle")))
        assertEquals(listOf(true, true, true, false), flags(toggle("/dealer/break_toggle")))
        assertEquals(listOf(true, true, false, false), flags(toggle("/dealer/break_toggle")))
        assertEquals(listOf(true, true, false, true), flags(toggle("/dealer/lunch_toggle")))
        val punches = Device.events(backend)
        assertEquals(listOf("clock_in", "break_start", "break_end", "lunch_start"), punches.map { it.str("kind") })
        assertEquals(setOf("watch_manual"), punches.map { it.str("source") }.toSet())

        Device.signOut()
        Device.waitUntil("the signed-out state is published") { state()?.getBoolean("isSignedIn") == false }
        // A toggle while signed out publishes the signed-out state again and records nothing.
        assertEquals(listOf(false, false, false, false), flags(toggle("/dealer/clock_toggle")))
        // The count stays at the four punches made while signed in.
        assertEquals(4, Device.events(backend).size)
    }

    companion object {
        private lateinit var backend: StubBackend

        @BeforeClass @JvmStatic fun start() { backend = Device.backend() }

        @AfterClass @JvmStatic fun stop() = backend.stop()
    }
}

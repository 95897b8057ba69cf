/*
 * Runs the kiosk, consent and device-token repositories against one stub backend that StandIn
 * starts before the class and stops after it. Each test signs in first, because the repositories
 * act as whoever holds the client's session. All tests here share that server, so rows written by
 * one test are still in its store for the tests that run after it, and counts are taken with
 * filters by user or token.
 */
package com.tordelix.core.repository

import com.tordelix.core.consent.ConsentRecord
import com.tordelix.core.consent.ConsentRepository
import com.tordelix.core.consent.LocationConsent
import com.tordelix.core.kiosk.KioskRepository
import com.tordelix.core.model.DeviceRow
import com.tordelix.core.repository.StandIn.ALEX
import com.tordelix.core.repository.StandIn.ORG
import com.tordelix.core.repository.StandIn.SAM
import com.tordelix.core.repository.StandIn.SITE_SERVICE
import com.tordelix.stubs.StubBackend
import com.tordelix.stubs.text
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** Kiosk punches, the consent record, the push token. */
class KioskConsentDeviceTest {
    @Test
    fun kioskPunchByPin() = runBlocking {
        val kiosk = KioskRepository()
        StandIn.signInAs(SAM)
        assertEquals(2, kiosk.listSites().size)
        // The PIN 2468 resolves to ALEX although SAM holds the session, so the punch is recorded
        // for the PIN's owner, whose full name comes back with the result; fixes and accuracy are
        // optional.
        val punch = kiosk.punch("2468", null, SITE_SERVICE, 37.785, -122.409, 8f)
        assertEquals(ALEX to "Alex Kim", punch.userId to punch.fullName)
        StandIn.signInAs(ALEX)
        assertEquals("clock_in", TimeEventRepository().latestStateKind(ALEX))
        // A second punch with the same PIN flips ALEX from clock_in to clock_out, so each kiosk
        // punch toggles the owner's state.
        kiosk.punch("2468", null, SITE_SERVICE, null, null, null)
        assertEquals("clock_out", TimeEventRepository().latestStateKind(ALEX))
        // An unknown PIN fails with an exception, and its message text is asserted exactly, so
        // rewording it breaks this check.
        val unknown = runCatching { kiosk.punch("0000", null, SITE_SERVICE, null, null, null) }
        assertEquals("PIN not recognized", unknown.exceptionOrNull()?.message)
    }

    @Test
    fun consentRecordedOnce() = runBlocking {
        StandIn.signInAs(SAM)
        val row = ConsentRecord(SAM, ORG, LocationConsent.KIND, LocationConsent.VERSION, "android", "1.0.3")
        ConsentRepository().record(row)
        ConsentRepository().record(row) // a repeat is not an error
        // Counting SAM's rows in the server store shows that the repeated record left a single row
        // instead of adding a second one.
        assertEquals(1, server.store.select("consent_records") { text(it["user_id"]) == SAM }.size)
    }

    @Test
    fun deviceTokenUpsert() = runBlocking {
        StandIn.signInAs(SAM)
        DeviceRepository().upsertToken(DeviceRow(SAM, "android", "token-1", "Pixel 8", "15", "1.0.3"))
        DeviceRepository().upsertToken(DeviceRow(SAM, "android", "token-1", "Pixel 8", "15", "1.0.4"))
        val rows = server.store.select("devices") { text(it["push_token"]) == "token-1" }
        // Two writes with the same push token leave one row that carries the later app version, so
        // the second write replaces the first rather than adding a row.
        assertEquals(listOf("1.0.4"), rows.map { text(it["app_version"]) })
        assertTrue(rows.all { text(it["user_id"]) == SAM })
    }

    companion object {
        lateinit var server: StubBackend

        @BeforeClass @JvmStatic fun start() { server = StandIn.start() }

        @AfterClass @JvmStatic fun stop() = server.stop()
    }
}

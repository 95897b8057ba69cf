/*
 * Inserts time events through TimeEventRepository and checks the clock state derived from them,
 * then site resolution, org settings, geofence zones and site features from the seed. The event
 * helper fills in org, site and an app source, so each call names only the user, the kind and, if
 * needed, the site. The server lives for the whole class, so events inserted by one test are still
 * present in later ones.
 */
package com.tordelix.core.repository

import com.tordelix.core.model.DlUser
import com.tordelix.core.model.TimeEvent
import com.tordelix.core.repository.StandIn.ALEX
import com.tordelix.core.repository.StandIn.ORG
import com.tordelix.core.repository.StandIn.SAM
import com.tordelix.core.repository.StandIn.SITE_MAIN
import com.tordelix.core.repository.StandIn.SITE_SERVICE
import com.tordelix.stubs.StubBackend
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** Time events and the clock state, site resolution, org settings, zones. */
class TimeClockTest {
    private val events = TimeEventRepository()

    private fun event(user: String, kind: String, site: String? = SITE_MAIN) =
        TimeEvent(orgId = ORG, userId = user, siteId = site, kind = kind, source = "app")

    @Test
    fun insertedEventsGiveTheLatestState() = runBlocking {
        StandIn.signInAs(SAM)
        // Taken before the inserts, so todayFor(SAM, since) returns exactly these three events,
        // newest first.
        val since = Instant.now().toString()
        events.insert(event(SAM, "clock_in"))
        events.insert(event(SAM, "break_start"))
        events.insert(event(SAM, "photo_note"))
        assertEquals("photo_note", events.latestKind(SAM))
        // latestKind reports any kind, while latestStateKind passes over photo_note and returns
        // the break_start before it.
        assertEquals("break_start", events.latestStateKind(SAM))
        assertEquals(listOf("photo_note", "break_start", "clock_in"), events.todayFor(SAM, since).map { it.kind })
        assertEquals(SITE_MAIN, events.latestSiteId(SAM))
    }

    @Test
    fun siteResolution() = runBlocking {
        StandIn.signInAs(ALEX)
        val alex = UserRepository().me()!!
        // Two assigned sites: the fix picks the nearer one; without a fix the last punch's site.
        assertEquals(SITE_MAIN, SiteResolver.resolve(alex, 37.7750 to -122.4193))
        assertEquals(SITE_SERVICE, SiteResolver.resolve(alex, 37.7850 to -122.4093))
        events.insert(event(ALEX, "clock_in", SITE_MAIN))
        assertEquals(SITE_MAIN, SiteResolver.resolve(alex))
        // A user with no punches and no assigned sites falls back to defaultSiteId, even an id the
        // server does not know.
        assertEquals("nowhere", SiteResolver.resolve(DlUser(id = "nobody", defaultSiteId = "nowhere")))
    }

    @Test
    fun orgSettingsZonesAndFeatures() = runBlocking {
        StandIn.signInAs(SAM)
        assertEquals("America/Los_Angeles", OrgSettingsRepository().load(ORG)?.timezone)
        assertFalse(OrgSettingsRepository().load(ORG)!!.requireClockPhoto)
        val zone = GeofenceRepository().fetchZonesForSite(SITE_MAIN).single()
        // The zone ring holds four corners without repeating the first, and boundingRadiusM is
        // only checked to lie in a 40 to 80 m band.
        assertEquals(4, zone.ring.size)
        assertTrue(zone.boundingRadiusM in 40.0..80.0)
        // Features come back as a set, so their order is not part of the check.
        assertEquals(setOf("kiosk", "clock_photo"), FeatureRepository().featuresFor(SITE_MAIN))
    }

    companion object {
        lateinit var server: StubBackend

        @BeforeClass @JvmStatic fun start() { server = StandIn.start() }

        @AfterClass @JvmStatic fun stop() = server.stop()
    }
}

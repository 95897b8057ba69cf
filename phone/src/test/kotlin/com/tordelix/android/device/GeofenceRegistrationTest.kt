/*
 * Follows one user, in order, through the geofence bootstrapper running inside the real DealerApp.
 * The steps are: sign in without consent, give consent, refresh while the zone data is bad, sign
 * out, and sign in again with consent cached. At each step the test checks the geofences
 * registered with LocationStandIn, the zone, org and consent caches, and the initial
 * ZoneStateStore state. The backend is shared across the class, and each step relies on the state
 * the previous one left.
 */
package com.tordelix.android.device

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.tordelix.android.consent.ConsentCache
import com.tordelix.android.consent.ConsentManager
import com.tordelix.android.device.Device.MAIN_LOT
import com.tordelix.android.device.Device.MAIN_LOT_ZONE
import com.tordelix.android.device.Device.ORG
import com.tordelix.android.device.Device.SAM
import com.tordelix.android.geofence.GeofenceBootstrapper
import com.tordelix.android.geofence.GeofenceBroadcastReceiver
import com.tordelix.android.geofence.OrgCache
import com.tordelix.android.geofence.ZoneCache
import com.tordelix.android.geofence.ZoneStateStore
import com.tordelix.core.consent.LocationConsent
import com.tordelix.stubs.StubBackend
import com.tordelix.stubs.device.LocationStandIn
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** DealerApp's GeofenceBootstrapper registers the user's zones on sign-in with consent, and clears them. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.tordelix.android.device.geofenceregistration"])
class GeofenceRegistrationTest {

    @Test
    fun zonesAreRegisteredWithConsentAndClearedOnSignOut() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Sam's shift is open at the Main Lot, so its zone is seeded as inside.
        backend.store.insert("time_events", listOf(buildJsonObject {
            put("org_id", JsonPrimitive(ORG)); put("user_id", JsonPrimitive(SAM)); put("site_id", JsonPrimitive(MAIN_LOT))
            put("kind", JsonPrimitive("clock_in")); put("source", JsonPrimitive("app_manual"))
        }), SAM)

        // Signed in without consent: nothing is registered.
        Device.signIn()
        // Skipping leaves nothing registered to observe, so the test waits on the log line
        // instead.
        Device.waitUntil("the refresh skips for want of consent") {
            ShadowLog.getLogsForTag("GeofenceBoot").any { "consent missing" in it.msg }
        }
        assertEquals(emptyList<Any>(), LocationStandIn.registered())

        // Consent (the prompt's "I consent") registers the zone of Sam's site.
        ConsentManager.accept(app)
        Device.waitUntil("the zone is registered") { LocationStandIn.registered().map { it.geofence.requestId } == listOf(MAIN_LOT_ZONE) }
        // The pending intent has to target the receiver, or transitions would never reach it.
        val target = shadowOf(LocationStandIn.registered().single().pendingIntent).savedIntent.component?.className
        assertEquals(GeofenceBroadcastReceiver::class.java.name, target)
        assertEquals(listOf(MAIN_LOT_ZONE), ZoneCache.load(app).map { it.id })
        assertEquals(ORG, OrgCache.load(app))
        // The open shift seeds the zone's starting state as inside.
        assertEquals(ZoneStateStore.State.InsideEnter, ZoneStateStore(app).state(MAIN_LOT_ZONE))

        // A refresh whose zone fetch fails keeps the site's cached zone registered.
        backend.store.insert("geofences", listOf(buildJsonObject {
            put("id", JsonPrimitive("unreadable")); put("site_id", JsonPrimitive(MAIN_LOT))
            put("zone_kind", JsonPrimitive("clock_in_trigger")); put("geojson", JsonPrimitive("not a shape"))
        }), SAM)
        // refresh is called directly and awaited, so the assertions that follow need no wait.
        runBlocking { GeofenceBootstrapper.refresh(app) }
        assertEquals(listOf(MAIN_LOT_ZONE), LocationStandIn.registered().map { it.geofence.requestId })
        assertEquals(listOf(MAIN_LOT_ZONE), ZoneCache.load(app).map { it.id })
        // Removed so that the later sign-in fetches clean zones.
        backend.store.delete("geofences") { (it["id"] as? JsonPrimitive)?.content == "unreadable" }

        Device.signOut()
        Device.waitUntil("the geofences are removed") { LocationStandIn.registered().isEmpty() }
        // Sign-out clears the zone, org and consent caches along with the registrations.
        assertEquals(emptyList<Any>(), ZoneCache.load(app))
        assertEquals(null, OrgCache.load(app))
        assertEquals(null, ConsentCache.load(app))

        // Signing in with consent for the current version registers again.
        ConsentCache.save(app, ConsentCache.Entry(SAM, LocationConsent.VERSION))
        Device.signIn()
        Device.waitUntil("the zone is registered on sign-in") { LocationStandIn.registered().size == 1 }
    }

    companion object {
        private lateinit var backend: StubBackend

        @BeforeClass @JvmStatic fun start() { backend = Device.backend() }

        @AfterClass @JvmStatic fun stop() = backend.stop()
    }
}

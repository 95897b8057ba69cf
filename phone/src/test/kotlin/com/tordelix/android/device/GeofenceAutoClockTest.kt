/*
 * Drives GeofenceBroadcastReceiver with transitions fired through LocationStandIn. Each test then
 * checks the punches in the backend's time_events, the zone state in ZoneStateStore, any posted
 * notifications and the offline queue. Each test gets a fresh backend and a plain Application, so
 * DealerApp's own startup never runs; signIn seeds the zone and org caches and registers the
 * geofences itself. dwell fakes the passing of the dwell time by backdating the pending timestamp,
 * so nothing really has to wait.
 */
package com.tordelix.android.device

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.gms.location.Geofence
import com.tordelix.android.device.Device.ALEX
import com.tordelix.android.device.Device.MAIN_LOT
import com.tordelix.android.device.Device.ORG
import com.tordelix.android.device.Device.MAIN_LOT_ZONE
import com.tordelix.android.device.Device.SAM
import com.tordelix.android.device.Device.str
import com.tordelix.android.geofence.GeofenceBroadcastReceiver
import com.tordelix.android.geofence.GeofenceController
import com.tordelix.android.geofence.OrgCache
import com.tordelix.android.geofence.ZoneCache
import com.tordelix.android.geofence.ZoneStateStore
import com.tordelix.android.geofence.ZoneStateStore.State
import com.tordelix.android.offline.OfflineDatabase
import com.tordelix.core.repository.GeofenceRepository
import com.tordelix.core.supabase.DealerSupabase
import com.tordelix.stubs.StubBackend
import com.tordelix.stubs.device.LocationStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** GeofenceBroadcastReceiver turns geofence transitions into auto punches after the dwell. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, instrumentedPackages = ["com.tordelix.android.device.geofenceautoclock"])
class GeofenceAutoClockTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Reads and writes the same per-app zone state as the receiver, so tests can both inspect it
     * and preset it.
     */
    private val store = ZoneStateStore(app)
    private lateinit var backend: StubBackend

    @Before
    fun signInWithZones() {
        // A new backend for each test; DealerSupabase is pointed at it explicitly because
        // DealerApp is not the application here.
        backend = Device.backend()
        DealerSupabase.init(backend.baseUrl, "anon")
        // Granted up front; without it the receiver drops every event, as the last test shows.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After
    fun stop() = backend.stop()

    /** Signs in and caches (with the org) and registers the zones of the user's sites, as GeofenceBootstrapper does. */
    private fun signIn(email: String, password: String, vararg sites: String) {
        Device.signIn(email, password)
        // Zones are fetched with the signed-in user's session, so sign-in has to come first.
        val zones = runBlocking { sites.flatMap { GeofenceRepository().fetchZonesForSite(it) } }
        ZoneCache.save(app, zones)
        OrgCache.save(app, ORG)
        GeofenceController(app).register(zones)
    }

    /** A transition after the zone's dwell: the first event arms the timer, which is then taken as run out. */
    private fun dwell(transition: Int, target: State, dwellS: Int) {
        // The first event only marks target as pending, stamped with the current time.
        LocationStandIn.trigger(app, transition, MAIN_LOT_ZONE)
        Device.waitUntil("$target is pending") { store.pendingState(MAIN_LOT_ZONE) == target }
        // Backdates the pending start. For example, with dwellS = 30 the start lands 30,001 ms
        // before now, just past the dwell, so the next event commits the state.
        store.setPending(MAIN_LOT_ZONE, target, System.currentTimeMillis() - dwellS * 1000L - 1)
        LocationStandIn.trigger(app, transition, MAIN_LOT_ZONE)
        // Waiting on the committed state also covers the insert or queueing, which this step
        // triggers.
        Device.waitUntil("$target is committed") { store.state(MAIN_LOT_ZONE) == target }
    }

    @Test
    fun enteringAndLeavingTheLotPunchesInAndOut() {
        signIn("sam.sales@harbor.example", "sales-pass-1", MAIN_LOT)
        LocationStandIn.setFix(37.7749, -122.4194)
        dwell(Geofence.GEOFENCE_TRANSITION_ENTER, State.InsideEnter, 30)
        // single() also proves that a dwell which commits writes exactly one punch.
        val clockIn = Device.events(backend).single()
        assertEquals(listOf("auto_clock_in", "app_auto", MAIN_LOT_ZONE, MAIN_LOT),
            listOf("kind", "source", "geofence_id", "site_id").map { clockIn.str(it) })
        // The automatic clock-in also posts a notification, and single() requires exactly one.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("geofence", posted.channelId)

        // A fix about 570 m north of the entry fix (0.0051 degrees of latitude at roughly 111 km
        // per degree), which the exit is reported with.
        LocationStandIn.setFix(37.7800, -122.4194)
        dwell(Geofence.GEOFENCE_TRANSITION_EXIT, State.OutsideExit, 60)
        assertEquals(listOf("auto_clock_in", "auto_clock_out"), Device.events(backend).map { it.str("kind") })
    }

    @Test
    fun leavingForAnotherOfTheUsersZonesIsSuppressed() {
        // Alex works the Main Lot and the Service Center; the server says suppress inside Service Bays.
        signIn("alex.tech@harbor.example", "tech-pass-1", MAIN_LOT)
        // Preset as inside, so the exit is a real change from inside to outside.
        store.setState(MAIN_LOT_ZONE, State.InsideEnter)
        LocationStandIn.setFix(37.7849, -122.4094)
        // The zone still commits to OutsideExit here, so what is held back is only the punch, not
        // the state change.
        dwell(Geofence.GEOFENCE_TRANSITION_EXIT, State.OutsideExit, 60)
        assertEquals(emptyList<Any>(), Device.events(backend, ALEX))
    }

    @Test
    fun failedInsertIsQueuedOffline() {
        // A test WorkManager, so the receiver's offline fallback can enqueue work without a real
        // scheduler.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        signIn("sam.sales@harbor.example", "sales-pass-1", MAIN_LOT)
        LocationStandIn.setFix(37.7749, -122.4194)
        // Stopped after sign-in, so the insert fails while the session is still held.
        backend.stop()
        dwell(Geofence.GEOFENCE_TRANSITION_ENTER, State.InsideEnter, 30)
        // The punch lands in the Room queue instead of the backend; allOrdered returns the queue
        // in order.
        val queued = runBlocking { OfflineDatabase.get(app).pendingPunchDao().allOrdered() }
        assertEquals(listOf("auto_clock_in"), queued.map { it.kind })
    }

    @Test
    fun anUnknownZoneOrNoPermissionChangesNothing() {
        signIn("sam.sales@harbor.example", "sales-pass-1", MAIN_LOT)
        LocationStandIn.setFix(37.7749, -122.4194)
        // A geofence the OS still reports but whose zone is no longer cached.
        val stale = Geofence.Builder().setRequestId("9e000000-0000-4000-8000-00000000dead")
            .setCircularRegion(37.7749, -122.4194, 100f).setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build()
        app.sendBroadcast(LocationStandIn.eventIntent(Geofence.GEOFENCE_TRANSITION_ENTER, listOf(stale), null)
            .setClass(app, GeofenceBroadcastReceiver::class.java))
        // There is no state change to wait for, so the test idles and then sleeps for a second to
        // let background work finish before the next step.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(1000)

        // Revoked before the second event, so it is the missing permission that drops it, even
        // though the zone is known.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        LocationStandIn.trigger(app, Geofence.GEOFENCE_TRANSITION_ENTER, MAIN_LOT_ZONE)
        // The log line is the only sign that the event was dropped.
        Device.waitUntil("the event is dropped") { ShadowLog.getLogsForTag("GeofenceReceiver").any { "no location permission" in it.msg } }
        // Neither event leaves a committed state, a pending state or a punch behind.
        assertEquals(State.Unknown, store.state(MAIN_LOT_ZONE))
        assertEquals(null, store.pendingState(MAIN_LOT_ZONE))
        assertEquals(emptyList<Any>(), Device.events(backend))
    }
}

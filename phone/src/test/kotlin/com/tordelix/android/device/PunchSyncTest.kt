/*
 * Tests the offline punch queue and the online flag. The first test queues punches while
 * WorkManager's network constraint is unmet, then has the test driver meet it, and checks that
 * PunchSyncWorker sends the punches in order and succeeds. The second test feeds fake networks to
 * the callback that Connectivity registers, and checks that the flag stays true while any network
 * is left.
 */
package com.tordelix.android.device

import android.app.Application
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.tordelix.android.device.Device.ORG
import com.tordelix.android.device.Device.SAM
import com.tordelix.android.device.Device.str
import com.tordelix.android.offline.OfflinePunchQueue
import com.tordelix.android.ui.Connectivity
import com.tordelix.core.model.TimeEvent
import com.tordelix.core.supabase.DealerSupabase
import com.tordelix.stubs.StubBackend
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork

/** Punches queued while offline are sent by PunchSyncWorker, in order, once the network is back; the online flag. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, instrumentedPackages = ["com.tordelix.android.device.punchsync"])
class PunchSyncTest {
    private val backend = Device.backend()

    @After
    fun stop() = backend.stop()

    @Test
    fun queuedPunchesAreSentInOrderWhenTheNetworkReturns() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // With a test WorkManager, work with a constraint waits until the test driver marks the
        // constraint met.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        DealerSupabase.init(backend.baseUrl, "anon")
        Device.signIn()
        val queue = OfflinePunchQueue.from(app)
        runBlocking {
            // Enqueued in this order, and the backend has to receive them in the same order.
            for (kind in listOf("clock_in", "break_start")) queue.enqueue(app, TimeEvent(orgId = ORG, userId = SAM, kind = kind, source = "app_manual"))
        }
        // Both enqueues share one unique work, and single() fails if a second one was created.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(OfflinePunchQueue.WORK_NAME).get().single()
        // The work is ENQUEUED and the backend is empty, because the unmet constraint holds the
        // worker back.
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertEquals(emptyList<Any>(), Device.events(backend))

        // The network constraint is met: WorkManager runs PunchSyncWorker.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        // first() reads the current pending count from the flow.
        Device.waitUntil("the queue is drained") { runBlocking { queue.pendingCount().first() } == 0 }
        assertEquals(listOf("clock_in", "break_start"), Device.events(backend).map { it.str("kind") })
        // Success is checked separately, since the queue empties before the worker finishes.
        Device.waitUntil("the work succeeds") {
            WorkManager.getInstance(app).getWorkInfoById(work.id).get()?.state == WorkInfo.State.SUCCEEDED
        }
    }

    @Test
    fun aNetworkHandoverKeepsTheAppOnline() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        Connectivity.init(app)
        // Connectivity.init registers exactly one callback, and single() enforces that.
        val callback = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        val (wifi, mobile) = ShadowNetwork.newInstance(1) to ShadowNetwork.newInstance(2)
        // Mobile data comes up before wifi is lost.
        callback.onAvailable(wifi)
        callback.onAvailable(mobile)
        callback.onLost(wifi)
        // Still online after wifi is lost, because mobile is still up; the flag follows the set of
        // live networks, not the last event.
        assertTrue(Connectivity.online.value)
        callback.onLost(mobile)
        assertFalse(Connectivity.online.value)
    }
}

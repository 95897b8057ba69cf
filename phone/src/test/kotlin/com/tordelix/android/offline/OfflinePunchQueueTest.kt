/*
 * Checks that punches enqueued while the backend can't be reached stay in the Room database in
 * their enqueue order under a single unique WorkManager job. Test WorkManager is set up before the
 * queue is built. The backend is pointed at a closed local port, so every send fails. Three
 * enqueues are then followed by a flush that must report failure and leave all three rows in
 * place.
 */
package com.tordelix.android.offline

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.tordelix.core.model.TimeEvent
import com.tordelix.core.supabase.DealerSupabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, instrumentedPackages = ["com.tordelix.android.offline.queue"])
class OfflinePunchQueueTest {

    @Test
    fun enqueuedPunchesWaitInRoomInOrderWhileTheBackendIsDown() = runBlocking {
        val ctx = ApplicationProvider.getApplicationContext<Application>()
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        // A closed port on this machine: every insert fails at once.
        System.clearProperty("tordelix.backend")
        DealerSupabase.init("http://127.0.0.1:9", "anon")
        val queue = OfflinePunchQueue.from(ctx)
        for (kind in listOf("clock_in", "break_start", "break_end")) {
            queue.enqueue(ctx, TimeEvent(orgId = "org-1", userId = "user-1", kind = kind, source = "app_manual"))
        }

        val work = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(OfflinePunchQueue.WORK_NAME).get()
        // Three enqueues still leave a single unique work entry, waiting to run.
        assertEquals(1, work.size)
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)

        // flush reports false because every insert fails.
        assertFalse(queue.flush())
        val dao = OfflineDatabase.get(ctx).pendingPunchDao()
        assertEquals(listOf("clock_in", "break_start", "break_end"), dao.allOrdered().map { it.kind })
    }
}

package com.tordelix.android.offline

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * WorkManager worker that drains the offline punch queue when a network
 * connection is available. Succeeds once every queued punch is synced (including
 * trivially when already empty). Returns [Result.retry] on failure so WorkManager
 * will back off and reschedule.
 */
class PunchSyncWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    /**
     * Any throwable from opening the queue or flushing becomes a retry, never a failure, so the
     * job keeps backing off until the queue drains.
     */
    override suspend fun doWork(): Result {
        // The queue object is rebuilt each run; the database behind it is the shared instance.
        val queue = OfflinePunchQueue.from(applicationContext)
        return try {
            if (queue.flush()) Result.success() else Result.retry()
        } catch (_: Throwable) {
            Result.retry()
        }
    }
}

package com.tordelix.android.offline

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.tordelix.core.model.TimeEvent
import com.tordelix.core.offline.PendingPunchCodec
import com.tordelix.core.repository.TimeEventRepository
import java.time.Duration
import kotlinx.coroutines.flow.Flow

/**
 * Durable offline time-punch queue, backed by Room + WorkManager.
 *
 * Queued punches are flushed in order when connectivity is available.
 */
class OfflinePunchQueue(
    private val dao: PendingPunchDao,
    private val timeRepo: TimeEventRepository = TimeEventRepository(),
) {
    companion object {
        const val WORK_NAME = "punch-sync"

        /** Factory with default DB + repo wiring. */
        fun from(ctx: Context) = OfflinePunchQueue(
            dao = OfflineDatabase.get(ctx).pendingPunchDao(),
        )

        /** Schedule a one-time WorkManager job to flush the queue. */
        fun schedule(ctx: Context) {
            // Runs only while connected; failed runs back off exponentially from 30 s, giving 30,
            // 60, 120 s and so on.
            val request = OneTimeWorkRequest.Builder(PunchSyncWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    Duration.ofSeconds(30),
                )
                .build()
            // KEEP leaves an already queued or running job in place, so repeated enqueue calls do
            // not stack workers.
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.KEEP,
                request,
            )
        }
    }

    /** Persist a failed punch and schedule the sync worker. */
    suspend fun enqueue(ctx: Context, event: TimeEvent) {
        // The row is written before the job is scheduled, so the worker finds it on disk.
        dao.insert(
            PendingPunchEntity(
                kind = event.kind,
                createdAtEpochMs = System.currentTimeMillis(),
                payloadJson = PendingPunchCodec.encode(event),
            ),
        )
        schedule(ctx)
    }

    /** Live count of queued punches. */
    fun pendingCount(): Flow<Int> = dao.pendingCount()

    /**
     * Flush the queued punches in flush order, deleting each one once synced.
     * Returns true when every punch was synced (or when the queue is empty);
     * false means a retry is needed.
     */
    suspend fun flush(): Boolean {
        // The DAO returns rows oldest first, then flushOrder is applied; syncing stops at the
        // first failure, so later punches never overtake an earlier one.
        val pending = PendingPunchCodec.flushOrder(dao.allOrdered().map { it.toDomain() })
        for (p in pending) {
            // A payload that fails to decode throws out of flush rather than returning false.
            val event = PendingPunchCodec.decode(p.payloadJson)
            try {
                timeRepo.insert(event)
            } catch (_: Throwable) {
                // Preserve order and retry on next flush.
                return false
            }
            // Deleted only after the insert succeeds, so a crash between the two resends that
            // punch on the next flush.
            dao.delete(
                PendingPunchEntity(
                    seq = p.seq,
                    kind = p.kind,
                    createdAtEpochMs = p.createdAtEpochMs,
                    payloadJson = p.payloadJson,
                ),
            )
        }
        // Also true for an empty queue.
        return true
    }
}

/*
 * Room access for the pending_punches table: insert a punch, read all rows oldest first, delete
 * one by primary key, and watch the row count.
 */
package com.tordelix.android.offline

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PendingPunchDao {
    @Insert
    suspend fun insert(entity: PendingPunchEntity): Long

    /** Oldest-first; `seq` is the auto-incrementing primary key used as the creation-order tiebreaker. */
    @Query("SELECT * FROM pending_punches ORDER BY created_at_epoch_ms ASC, seq ASC")
    suspend fun allOrdered(): List<PendingPunchEntity>

    @Delete
    suspend fun delete(entity: PendingPunchEntity)

    /**
     * Emits again whenever the table changes.
     */
    @Query("SELECT COUNT(*) FROM pending_punches")
    fun pendingCount(): Flow<Int>
}

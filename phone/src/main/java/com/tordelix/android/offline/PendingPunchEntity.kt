package com.tordelix.android.offline

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.tordelix.core.offline.PendingPunch

/**
 * Room entity for a queued-but-unsynced time punch.
 */
@Entity(tableName = "pending_punches")
data class PendingPunchEntity(
    @PrimaryKey(autoGenerate = true) val seq: Long = 0,
    val kind: String,
    @ColumnInfo(name = "created_at_epoch_ms") val createdAtEpochMs: Long,
    /** JSON-serialised TimeEvent. */
    @ColumnInfo(name = "payload_json") val payloadJson: String,
) {
    /**
     * Copies every column into the core PendingPunch model, seq included, so a row rebuilt from it
     * later can still be matched for deletion.
     */
    fun toDomain() = PendingPunch(
        seq = seq,
        kind = kind,
        createdAtEpochMs = createdAtEpochMs,
        payloadJson = payloadJson,
    )
}

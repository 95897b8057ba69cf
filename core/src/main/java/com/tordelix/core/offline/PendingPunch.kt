package com.tordelix.core.offline

/**
 * A queued punch awaiting flush.
 *
 * `payloadJson` is the serialized [com.tordelix.core.model.TimeEvent].
 */
data class PendingPunch(
    val seq: Long,
    val kind: String,
    val createdAtEpochMs: Long,
    val payloadJson: String,
)

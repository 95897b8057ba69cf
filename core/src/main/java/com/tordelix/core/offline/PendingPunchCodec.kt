package com.tordelix.core.offline

import com.tordelix.core.model.TimeEvent
import kotlinx.serialization.json.Json

/**
 * Helpers for encoding queued [TimeEvent]s to JSON and back, and for ordering
 * a queue snapshot for flushing.
 */
object PendingPunchCodec {

    // encodeDefaults = true keeps the stored shape explicit — every field is
    // always written. ignoreUnknownKeys makes decode tolerant of extra fields.
    private val json = Json {
        // Without this, decoding throws on any key TimeEvent does not declare, and that queued
        // punch could never be flushed.
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /** Serialize [event] to the JSON string stored as `payloadJson`. */
    fun encode(event: TimeEvent): String =
        json.encodeToString(TimeEvent.serializer(), event)

    /** Parse a queued `payloadJson` back into a [TimeEvent]. */
    fun decode(payloadJson: String): TimeEvent =
        json.decodeFromString(TimeEvent.serializer(), payloadJson)

    /** Order a queue snapshot for flushing: a stable sort by `(seq, createdAtEpochMs)`. */
    fun flushOrder(punches: List<PendingPunch>): List<PendingPunch> =
        punches.sortedWith(compareBy({ it.seq }, { it.createdAtEpochMs }))
}

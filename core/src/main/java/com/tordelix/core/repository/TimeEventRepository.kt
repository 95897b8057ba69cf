/*
 * Reads and writes rows of the time_events table through the shared Supabase client's Postgrest
 * API, with one suspending call per query. Writes add a single event. Reads filter by user_id and
 * sort newest first by created_at, so each latest lookup takes the first row of a one-row query,
 * or null when the user has none.
 */
package com.tordelix.core.repository

import com.tordelix.core.model.TimeEvent
import com.tordelix.core.supabase.DealerSupabase

import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order

class TimeEventRepository {
    /**
     * A getter, so the client is looked up on each use rather than held.
     */
    private val table get() = DealerSupabase.client.postgrest["time_events"]

    suspend fun insert(event: TimeEvent) {
        table.insert(listOf(event))
    }

    suspend fun todayFor(userId: String, sinceIso: String): List<TimeEvent> =
        table.select {
            filter {
                eq("user_id", userId)
                // Inclusive lower bound, so an event created exactly at sinceIso is returned.
                gte("created_at", sinceIso)
            }
            order("created_at", Order.DESCENDING)
        }.decodeList()

    suspend fun latestKind(userId: String): String? =
        table.select {
            filter { eq("user_id", userId) }
            order("created_at", Order.DESCENDING)
            limit(1)
        }.decodeList<TimeEvent>().firstOrNull()?.kind

    /** Latest state-bearing event; only clock, break and lunch kinds are considered. */
    suspend fun latestStateKind(userId: String): String? =
        table.select {
            filter {
                eq("user_id", userId)
                isIn("kind", listOf("clock_in", "clock_out", "auto_clock_in", "auto_clock_out",
                    "break_start", "break_end", "lunch_start", "lunch_end"))
            }
            order("created_at", Order.DESCENDING)
            limit(1)
        }.decodeList<TimeEvent>().firstOrNull()?.kind

    suspend fun latestSiteId(userId: String): String? =
        table.select {
            filter { eq("user_id", userId) }
            order("created_at", Order.DESCENDING)
            limit(1)
        }.decodeList<TimeEvent>().firstOrNull()?.siteId
}

/*
 * Reads and writes one user's rows in the Supabase "flagged_hours" table through the shared
 * DealerSupabase client. Update and delete filter on both row id and user id, so they change
 * nothing unless the row carries that user id.
 */
package com.tordelix.core.repository

import com.tordelix.core.model.FlaggedHours
import com.tordelix.core.model.FlaggedHoursInput
import com.tordelix.core.supabase.DealerSupabase
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class FlaggedHoursRepository {
    /**
     * Being a getter, this looks up the client on every access rather than holding one fixed table
     * reference.
     */
    private val table get() = DealerSupabase.client.postgrest["flagged_hours"]

    suspend fun recentFor(userId: String, limit: Long = 50): List<FlaggedHours> =
        table.select {
            filter { eq("user_id", userId) }
            // Newest day first, and within one day the most recently created entry first.
            order("occurred_on", Order.DESCENDING)
            order("created_at", Order.DESCENDING)
            limit(limit)
        }.decodeList()

    suspend fun insert(input: FlaggedHoursInput): FlaggedHours =
        table.insert(listOf(input)) {
            // Asks the server to return the inserted row; first() throws if no row comes back.
            select()
        }.decodeList<FlaggedHours>().first()

    suspend fun update(
        id: String,
        userId: String,
        workOrder: String,
        vehicleVin: String,
        flaggedHours: Double,
        occurredOn: String,
        note: String,
    ) {
        // Every editable column is overwritten on each call, not just changed ones.
        table.update(buildJsonObject {
            put("work_order", workOrder)
            put("vehicle_vin", vehicleVin)
            put("flagged_hours", flaggedHours)
            put("occurred_on", occurredOn)
            put("note", note)
        }) {
            filter {
                eq("id", id)
                eq("user_id", userId)
            }
        }
    }

    suspend fun delete(id: String, userId: String) {
        table.delete {
            filter {
                eq("id", id)
                eq("user_id", userId)
            }
        }
    }
}

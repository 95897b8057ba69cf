/*
 * Reads and writes rows of the user_availability table through the shared Supabase client's
 * Postgrest interface. Listing returns one user's rows sorted by weekday, then by start minute.
 * Adding inserts a single row and returns the stored copy. Update and delete filter on both row id
 * and user id, so an id paired with another user's id matches no row.
 */
package com.tordelix.core.repository

import com.tordelix.core.model.UserAvailability
import com.tordelix.core.model.UserAvailabilityInput
import com.tordelix.core.supabase.DealerSupabase
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AvailabilityRepository {
    /**
     * A getter rather than a stored value, so the client is looked up again on each use.
     */
    private val table get() = DealerSupabase.client.postgrest["user_availability"]

    suspend fun listFor(userId: String): List<UserAvailability> =
        table.select {
            filter { eq("user_id", userId) }
            order("weekday", Order.ASCENDING)
            order("start_min", Order.ASCENDING)
        }.decodeList()

    /**
     * select() asks the insert to return the stored rows; first() throws if the response list is
     * empty.
     */
    suspend fun add(input: UserAvailabilityInput): UserAvailability =
        table.insert(listOf(input)) { select() }.decodeList<UserAvailability>().first()

    suspend fun update(
        id: String,
        userId: String,
        weekday: Int,
        startMin: Int,
        endMin: Int,
        isAvailable: Boolean,
    ) {
        table.update(
            buildJsonObject {
                put("weekday", weekday)
                put("start_min", startMin)
                put("end_min", endMin)
                put("is_available", isAvailable)
            }
        ) {
            // Only touch the row if it belongs to the given user.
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

/*
 * Reads and writes one user's time-off requests and balances through the shared Supabase Postgrest
 * client, filtering each call by user id; every method suspends, so callers need a coroutine.
 */
package com.tordelix.core.repository

import com.tordelix.core.model.TimeOffBalance
import com.tordelix.core.model.TimeOffRequest
import com.tordelix.core.model.TimeOffRequestInput
import com.tordelix.core.supabase.DealerSupabase
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order

/**
 * Backed by the time_off_requests + time_off_balances tables.
 */
class TimeOffRepository {

    private fun requests() = DealerSupabase.client.postgrest["time_off_requests"]
    private fun balances() = DealerSupabase.client.postgrest["time_off_balances"]

    /**
     * Returns requests with the latest start date first.
     */
    suspend fun listFor(userId: String): List<TimeOffRequest> =
        requests().select {
            filter { eq("user_id", userId) }
            order("starts_on", Order.DESCENDING)
        }.decodeList<TimeOffRequest>()

    /**
     * select() makes the insert return the stored row, and first() throws if none comes back.
     */
    suspend fun file(input: TimeOffRequestInput): TimeOffRequest =
        requests().insert(listOf(input)) { select() }.decodeList<TimeOffRequest>().first()

    /**
     * Matching on both id and user_id means a pair that doesn't match updates nothing, and this
     * method doesn't check for that.
     */
    suspend fun cancel(id: String, userId: String) {
        requests().update(mapOf("status" to "cancelled")) {
            filter {
                eq("id", id)
                eq("user_id", userId)
            }
        }
    }

    suspend fun balancesFor(userId: String): List<TimeOffBalance> =
        balances().select { filter { eq("user_id", userId) } }.decodeList<TimeOffBalance>()
}

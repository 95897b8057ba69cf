/*
 * Undoes one read-insert subscription by removing the callback with its id and then the postgres
 * change config from the channel.
 */
package com.tordelix.core.repository

import io.github.jan.supabase.realtime.PostgresJoinConfig
import io.github.jan.supabase.realtime.RealtimeChannel

internal class ReadsCallbackRemover(
    private val channel: RealtimeChannel,
    private val id: Long,
    private val config: PostgresJoinConfig
) : () -> Unit {
    override fun invoke() {
        channel.callbackManager.removeCallbackById(id)
        channel.removePostgresChange(config)
    }
}

/*
 * Forwards insert events for one Postgres change config from a realtime channel into a flow
 * producer, and unregisters when the producer closes.
 */
package com.tordelix.core.repository

import io.github.jan.supabase.annotations.SupabaseInternal
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.PostgresJoinConfig
import io.github.jan.supabase.realtime.RealtimeChannel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

@OptIn(SupabaseInternal::class)
@PublishedApi
internal suspend fun ProducerScope<PostgresAction.Insert>.observeReadsPostgresChangeFlow(
    channel: RealtimeChannel,
    config: PostgresJoinConfig,
) {
    // Forward only insert actions from the channel into this producer
    val callback: (PostgresAction) -> Unit = {
        if (it is PostgresAction.Insert) {
            // trySend does not suspend, so inside this plain callback an event is dropped when the
            // producer is full or closed.
            trySend(it)
        }
    }
    val callbackId = channel.callbackManager.addPostgresCallback(config, callback)
    // Suspends until the collector cancels, then removes both the callback and the change config.
    awaitClose {
        channel.callbackManager.removeCallbackById(callbackId)
        channel.removePostgresChange(config)
    }
}

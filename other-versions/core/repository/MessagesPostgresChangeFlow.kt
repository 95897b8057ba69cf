/*
 * Bridges the channel's postgres callbacks into a producer: collectInserts registers a
 * MessagesInsertFilter for the config, then suspends until the producer closes, when
 * MessagesCallbackRemover undoes the registration.
 */
package com.tordelix.core.repository

import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.PostgresJoinConfig
import io.github.jan.supabase.realtime.RealtimeChannel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

internal class MessagesPostgresChangeFlow(
    private val channel: RealtimeChannel,
    private val config: PostgresJoinConfig
) {
    // Registers the insert callback and unregisters it once the producer is closed.
    suspend fun collectInserts(scope: ProducerScope<PostgresAction.Insert>) {
        // The returned id is the only handle for removing this callback later.
        val id = channel.callbackManager.addPostgresCallback(config, MessagesInsertFilter(scope))
        scope.awaitClose(MessagesCallbackRemover(channel, id, config))
    }
}

/*
 * Postgres change callback that passes insert actions into the producer and ignores every other
 * action.
 */
package com.tordelix.core.repository

import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.channels.ProducerScope

internal class MessagesInsertFilter(
    private val scope: ProducerScope<PostgresAction.Insert>
) : (PostgresAction) -> Unit {
    override fun invoke(action: PostgresAction) {
        // trySend never suspends, and a send that fails is dropped.
        when (action) {
            is PostgresAction.Insert -> scope.trySend(action)
            else -> Unit
        }
    }
}

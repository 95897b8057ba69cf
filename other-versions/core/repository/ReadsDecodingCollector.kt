/*
 * Decodes each insert action's record JSON into a MessageRead with the repository's json, then
 * emits it to the wrapped collector.
 */
package com.tordelix.core.repository

import com.tordelix.core.model.MessageRead
import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.FlowCollector

internal class ReadsDecodingCollector<T>(
    private val collector: FlowCollector<MessageRead>,
    private val repository: MessagingRepository
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A value that is not an insert action throws ClassCastException here.
        val action = value as PostgresAction.Insert
        collector.emit(repository.json.decodeFromString(MessageRead.serializer(), action.record.toString()))
    }
}

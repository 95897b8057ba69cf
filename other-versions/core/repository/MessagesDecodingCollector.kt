/*
 * Turns each insert action into a DlMessage by decoding its record JSON with the repository's
 * json, then emits it to the wrapped collector.
 */
package com.tordelix.core.repository

import com.tordelix.core.model.DlMessage
import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.FlowCollector

internal class MessagesDecodingCollector<T>(
    private val collector: FlowCollector<DlMessage>,
    private val repository: MessagingRepository
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A value that is not an insert action throws ClassCastException here.
        val action = value as PostgresAction.Insert
        collector.emit(repository.json.decodeFromString(DlMessage.serializer(), action.record.toString()))
    }
}

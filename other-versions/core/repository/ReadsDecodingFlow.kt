/*
 * Wraps a flow of insert actions so that collecting it yields decoded MessageRead values; nothing
 * runs until collect is called, and each collect starts a new collection of the source.
 */
package com.tordelix.core.repository

import com.tordelix.core.model.MessageRead
import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ReadsDecodingFlow(
    private val source: Flow<PostgresAction.Insert>,
    private val repository: MessagingRepository
) : Flow<MessageRead> {
    override suspend fun collect(collector: FlowCollector<MessageRead>) {
        source.collect(ReadsDecodingCollector(collector, repository))
    }
}

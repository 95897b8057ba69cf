/*
 * Removes the given channel from the Realtime client, a separate step from dropping individual
 * callbacks by id.
 */
package com.tordelix.core.repository

import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.realtime.RealtimeChannel

internal class MessagesChannelCleanup(
    private val realtime: Realtime,
    private val channel: RealtimeChannel
) {
    suspend fun remove() {
        realtime.removeChannel(channel)
    }
}

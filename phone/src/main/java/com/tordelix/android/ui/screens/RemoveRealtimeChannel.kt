/*
 * Detaches a realtime channel from the Supabase client, suspending until the removal call returns.
 */
package com.tordelix.android.ui.screens

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.realtime

internal suspend fun removeRealtimeChannel(
    supabase: SupabaseClient,
    channel: RealtimeChannel,
) {
    supabase.realtime.removeChannel(channel)
}

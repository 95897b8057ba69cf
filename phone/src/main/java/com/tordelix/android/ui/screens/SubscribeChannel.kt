/*
 * Starts a realtime channel's subscription, suspending the caller while subscribe runs.
 */
package com.tordelix.android.ui.screens

import io.github.jan.supabase.realtime.RealtimeChannel

internal suspend fun subscribeChannel(channel: RealtimeChannel) {
    channel.subscribe()
}

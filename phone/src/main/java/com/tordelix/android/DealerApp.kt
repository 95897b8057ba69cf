/*
 * Sets up process-wide services once at application start: the shared backend client first, then
 * notification channels, then the watch bridge and geofence setup, which both take this
 * Application as context. The companion's channel IDs are the values a notification must name to
 * land in the matching channel.
 */
package com.tordelix.android

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

import com.tordelix.core.supabase.DealerSupabase

/**
 * Application-scope initialization: backend client, notification
 * channels, the Wear OS bridge and the geofence bootstrapper.
 */
class DealerApp : Application() {

    override fun onCreate() {
        super.onCreate()

        // Supabase — single shared client for the whole process.
        DealerSupabase.init(
            "https://supabase-project.example",
            "YOUR_SUPABASE_PUBLISHABLE_KEY",
        )

        // Notification channels — must exist before any notification is
        // posted.
        registerChannels()

        // Wear OS bridge.
        com.tordelix.android.wear.WearSyncManager.init(this)

        // Geofence setup.
        com.tordelix.android.geofence.GeofenceBootstrapper.init(this)
    }

    /**
     * Android keeps a user's importance changes when a channel ID is registered again, so running
     * this on every launch only adds missing channels or refreshes names and descriptions.
     */
    private fun registerChannels() {
        val mgr = getSystemService(NotificationManager::class.java)

        // Low importance keeps the ongoing clocked-in notification from making sound.
        mgr.createNotificationChannel(
            NotificationChannel(CH_SHIFT, "Active shift",
                NotificationManager.IMPORTANCE_LOW).apply {
                description = "Ongoing notification while you're clocked in."
            }
        )

        mgr.createNotificationChannel(
            NotificationChannel(CH_GEOFENCE, "Clock-in prompts",
                NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Prompts when entering or exiting a work site."
            }
        )

        // Without a description, system settings show this channel by name alone.
        mgr.createNotificationChannel(
            NotificationChannel(CH_MESSAGES, "Messages",
                NotificationManager.IMPORTANCE_DEFAULT)
        )

        // High importance, like the work-site prompts, lets reminders appear as heads-up alerts.
        mgr.createNotificationChannel(
            NotificationChannel(CH_REMINDERS, "Reminders",
                NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Shift and schedule reminders."
            }
        )
    }

    companion object {
        const val CH_SHIFT = "shift"
        const val CH_GEOFENCE = "geofence"
        const val CH_MESSAGES = "messages"
        const val CH_REMINDERS = "reminders"
    }
}

/*
 * Keeps a foreground service alive during a shift, showing an ongoing notification whose system
 * chronometer counts up from the shift start. The companion start stamps the current
 * elapsed-realtime into the intent, and onStartCommand turns that stamp into the notification.
 * START_STICKY lets the system restart the service with a null intent, in which case the timer
 * restarts from that moment.
 */
package com.tordelix.android.shift

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import com.tordelix.android.DealerApp
import com.tordelix.android.MainActivity
import com.tordelix.android.R

class ShiftForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a missing extra both fall back to the current elapsed time, so the
        // chronometer then reads zero.
        val startElapsedMs = intent?.getLongExtra(EXTRA_STARTED_AT, SystemClock.elapsedRealtime())
            ?: SystemClock.elapsedRealtime()
        startForeground(NOTIF_ID, buildNotification(startElapsedMs, currentZone = null))
        return START_STICKY
    }

    /**
     * A null currentZone shows the generic "Tracking your shift" text instead of a zone name.
     */
    private fun buildNotification(startedAtElapsedMs: Long, currentZone: String?): Notification {
        val openApp = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Use Android's built-in chronometer so the timer ticks on its own without
        // the service having to re-post the notification every second.
        val sessionStartWallClock = System.currentTimeMillis() - (SystemClock.elapsedRealtime() - startedAtElapsedMs)

        // setWhen takes wall-clock time, so the elapsed start is shifted: a start 90 000 ms of
        // elapsed time ago becomes now minus 90 seconds.
        return NotificationCompat.Builder(this, DealerApp.CH_SHIFT)
            .setContentTitle("On shift")
            .setContentText(currentZone?.let { "Zone: $it" } ?: "Tracking your shift")
            .setUsesChronometer(true)
            .setWhen(sessionStartWallClock)
            .setSmallIcon(R.drawable.ic_stat_shift)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setContentIntent(openApp)
            .setOnlyAlertOnce(true)
            .build()
    }

    companion object {
        const val NOTIF_ID = 1001
        private const val EXTRA_STARTED_AT = "startedAt"

        fun start(ctx: Context) {
            val intent = Intent(ctx, ShiftForegroundService::class.java)
                .putExtra(EXTRA_STARTED_AT, SystemClock.elapsedRealtime())
            // startForegroundService expects startForeground soon after, which onStartCommand
            // calls first.
            ctx.startForegroundService(intent)
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, ShiftForegroundService::class.java))
        }
    }
}

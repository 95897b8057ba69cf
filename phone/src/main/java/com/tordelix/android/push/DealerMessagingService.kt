package com.tordelix.android.push

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.tordelix.android.DealerApp
import com.tordelix.android.MainActivity
import com.tordelix.android.R
import com.tordelix.core.model.DeviceRow
import com.tordelix.core.repository.DeviceRepository
import com.tordelix.core.supabase.DealerSupabase
import io.github.jan.supabase.gotrue.auth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * FCM delivery. Every incoming message is posted as a local notification so
 * the channel and deep link are under our control; `reminder` messages go to
 * the reminders channel, everything else to the messages channel.
 */
class DealerMessagingService : FirebaseMessagingService() {

    // CoroutineScope used to fire the FCM-token-rotation upsert without
    // blocking onNewToken.
    // SupervisorJob so one failing upsert doesn't cancel siblings.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Called off the main thread by FCM. Without a signed-in user there is no row to attach the
     * token to, so it is dropped here.
     */
    override fun onNewToken(token: String) {
        // FCM rotated the device token. Re-upsert it if a user is signed in;
        // otherwise only the next login would register it.
        val userId = DealerSupabase.client.auth.currentUserOrNull()?.id ?: return
        // Fire-and-forget. runCatching discards any failure, so a failed upsert is not retried
        // from this method.
        scope.launch {
            runCatching {
                DeviceRepository().upsertToken(
                    DeviceRow(
                        userId,
                        "android",
                        token,
                        "${Build.MANUFACTURER} ${Build.MODEL}",
                        Build.VERSION.RELEASE,
                        "1.0.3",
                    ),
                )
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Accepts both notification and data payloads. Title falls back to the app name and body
        // to an empty string.
        val title = message.notification?.title ?: message.data["title"] ?: "TordeLix"
        val body = message.notification?.body ?: message.data["body"] ?: ""
        val conversationId = message.data["conversation_id"]
        val kind = message.data["kind"]
        // A missing or non-integer badge becomes null, and setNumber is then skipped.
        val badge = message.data["badge"]?.toIntOrNull()

        // Build deep-linked pending intent
        val intent = Intent(this, MainActivity::class.java).apply {
            // NEW_TASK is required when starting an activity from a service context. CLEAR_TOP
            // drops any activities above an existing MainActivity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // Only chat messages carry the deep-link extra. Reminders and other kinds just open
            // the app.
            if (kind == "message" && conversationId != null) {
                putExtra(MainActivity.EXTRA_CONVERSATION_ID, conversationId)
            }
        }
        // One request code per conversation, so FLAG_UPDATE_CURRENT refreshes that conversation's
        // intent. Without an id, the time string gives each message its own code. FLAG_IMMUTABLE
        // is mandatory when targeting Android 12+.
        val pendingIntent = PendingIntent.getActivity(
            this,
            (conversationId ?: System.currentTimeMillis().toString()).hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val channel = if (kind == "reminder") DealerApp.CH_REMINDERS else DealerApp.CH_MESSAGES

        val notif = NotificationCompat.Builder(this, channel)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(R.drawable.ic_stat_shift)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setCategory(if (kind == "reminder") NotificationCompat.CATEGORY_REMINDER else NotificationCompat.CATEGORY_MESSAGE)
            .also { b -> if (badge != null) b.setNumber(badge) }
            .build()

        // Reusing the conversation hash as the id replaces that conversation's previous
        // notification. Other messages use truncated millis, so they usually stack.
        try {
            NotificationManagerCompat.from(this).notify(
                conversationId?.hashCode() ?: System.currentTimeMillis().toInt(),
                notif
            )
        } catch (_: SecurityException) { /* notification permission not granted */ }
    }
}

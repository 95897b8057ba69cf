/*
 * Writes a reminder's on/off flag to the server, then calls loadState with the screen's states.
 */
package com.tordelix.android.ui.screens

import androidx.compose.runtime.MutableState
import com.tordelix.core.supabase.DealerSupabase
import io.github.jan.supabase.postgrest.postgrest

internal suspend fun updateReminderEnabled(
    on: Boolean,
    reminder: SmsReminder,
    phone: MutableState<String>,
    optedIn: MutableState<Boolean>,
    step: MutableState<String>,
    reminders: MutableState<List<SmsReminder>>,
) {
    // Failures of the update or the reload are ignored.
    try {
        DealerSupabase.client.postgrest["user_sms_reminders"].update(ReminderEnabledPatch(on)) {
            // Matching on the reminder's id limits the update to that row.
            filter { eq("id", reminder.id) }
        }
        // Reached only after the update succeeds.
        loadState(phone, optedIn, step, reminders)
    } catch (_: Throwable) {
    }
}

package com.tordelix.android.ui.screens

import androidx.compose.runtime.MutableState
import com.tordelix.core.supabase.DealerSupabase
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.Serializable

internal suspend fun resetSmsOptIn(
    step: MutableState<String>,
    optedIn: MutableState<Boolean>,
    reminders: MutableState<List<SmsReminder>>,
    error: MutableState<String?>,
) {
    // A failed update keeps the local state, which still matches the server, and shows the error.
    try {
        val uid = DealerSupabase.client.auth.currentUserOrNull()?.id.orEmpty()
        DealerSupabase.client.postgrest["users"].update(UserOptInPatch(null)) {
            // The filter limits the update to the row whose id matches the signed-in user.
            filter { eq("id", uid) }
        }
    } catch (_: Throwable) {
        error.value = "Couldn't remove the phone. Check your connection and try again."
        return
    }
    // Step, opt-in flag and reminder list are reset together, so no reminders stay shown after
    // opting out.
    error.value = null
    step.value = "start"
    optedIn.value = false
    reminders.value = emptyList()
}

/** The users row's opt-in time; null (sent as JSON null) takes the phone out of SMS reminders. */
@Serializable
internal data class UserOptInPatch(val sms_opt_in_at: String?)

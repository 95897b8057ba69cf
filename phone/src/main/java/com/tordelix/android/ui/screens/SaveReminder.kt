/*
 * Inserts a new SMS reminder stamped with the signed-in user's id, then reloads the phone, opt-in,
 * step and reminder state through loadState.
 */
package com.tordelix.android.ui.screens

import android.util.Log
import androidx.compose.runtime.MutableState
import com.tordelix.core.supabase.DealerSupabase
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.postgrest.postgrest

/**
 * Insert one reminder (the user's own id stamped client-side), then refetch.
 */
internal suspend fun saveReminder(
    addOpen: MutableState<Boolean>,
    req: NewReminder,
    phone: MutableState<String>,
    optedIn: MutableState<Boolean>,
    step: MutableState<String>,
    reminders: MutableState<List<SmsReminder>>,
) {
    val uid = DealerSupabase.client.auth.currentUserOrNull()?.id
    // With no signed-in user, addOpen is cleared and nothing is inserted.
    if (uid == null) { addOpen.value = false; return }
    // A failed refetch after a successful insert also lands in onFailure, leaving addOpen true.
    runCatching {
        DealerSupabase.client.postgrest["user_sms_reminders"].insert(listOf(req.copy(user_id = uid)))
        loadState(phone, optedIn, step, reminders)
    }.onSuccess {
        addOpen.value = false
    }.onFailure {
        Log.e("Reminders", "reminder save failed", it)
    }
}

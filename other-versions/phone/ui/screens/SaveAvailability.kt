/*
 * Persists one availability window and refreshes the screen. When no existing window is given it
 * adds one, otherwise it updates that window by id. On success it clears the editing state and
 * calls reload; on failure it logs the error and shows a snackbar.
 */
package com.tordelix.android.ui.screens

import android.util.Log

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.tordelix.core.model.UserAvailability
import com.tordelix.core.model.UserAvailabilityInput
import com.tordelix.core.repository.AvailabilityRepository
import com.tordelix.core.repository.UserRepository

import kotlin.Pair

private suspend fun saveAvailability(
    existing: UserAvailability?,
    repo: AvailabilityRepository,
    org: String,
    uid: String,
    wd: Int,
    startMin: Int,
    endMin: Int,
    isAvailable: Boolean,
    editing: MutableState<Pair<Int, UserAvailability>?>,
    userRepo: UserRepository,
    orgId: MutableState<String?>,
    windows: MutableState<List<UserAvailability>>,
    loading: MutableState<Boolean>,
    snackbar: SnackbarHostState,
) {
    // A new window is added; an existing one is updated in place.
    val result = runCatching {
        // org is used only when adding; an update passes existing.id and uid instead.
        if (existing == null) repo.add(
            UserAvailabilityInput(org, uid, wd, startMin, endMin, isAvailable),
        ) else repo.update(
            existing.id, uid, wd, startMin, endMin, isAvailable,
        )
    }
    if (result.isSuccess) {
        // editing is cleared only after a successful save, so a failed save leaves it set.
        editing.value = null
        reload(userRepo, orgId, repo, windows, loading)
    }
    // Only a failed result holds an exception, so this branch and the success branch never both
    // run.
    result.exceptionOrNull()?.let { e ->
        Log.e("Availability", "save failed", e)
        snackbar.showSnackbar("Couldn't save: ${e.message ?: "please try again."}")
    }
}

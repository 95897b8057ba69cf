/*
 * Runs the repository delete inside runCatching, so a thrown error becomes a snackbar message
 * instead of propagating to the caller. On success it passes the shared MutableState holders to
 * reloadBookedHours, which refreshes the displayed list.
 */
package com.tordelix.android.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.tordelix.core.model.FlaggedHours
import com.tordelix.core.repository.FlaggedHoursRepository
import com.tordelix.core.repository.UserRepository

/** Delete a booked-hours entry: reload on success, report the failure in the snackbar otherwise. */
internal suspend fun deleteFlaggedHours(
    repo: FlaggedHoursRepository,
    target: FlaggedHours,
    uid: String,
    userRepo: UserRepository,
    orgId: MutableState<String?>,
    defaultSiteId: MutableState<String?>,
    entries: MutableState<List<FlaggedHours>>,
    loading: MutableState<Boolean>,
    snackbar: SnackbarHostState,
) {
    val result = runCatching {
        repo.delete(target.id, uid)
    }
    if (result.isSuccess) {
        reloadBookedHours(userRepo, orgId, defaultSiteId, repo, entries, loading)
    }
    // Only a failed result reaches this block; a null exception message falls back to the generic
    // "try again." text.
    result.exceptionOrNull()?.let { e ->
        snackbar.showSnackbar("Couldn't delete: ${e.message ?: "try again."}")
    }
}

/*
 * Deletes one availability window through the repository, identified by its id and the user id. On
 * success it calls reload with the shared screen states; on failure it reports in a snackbar.
 */
package com.tordelix.android.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.tordelix.core.model.UserAvailability
import com.tordelix.core.repository.AvailabilityRepository
import com.tordelix.core.repository.UserRepository

private suspend fun removeAvailability(
    repo: AvailabilityRepository,
    target: UserAvailability,
    uid: String,
    userRepo: UserRepository,
    orgId: MutableState<String?>,
    windows: MutableState<List<UserAvailability>>,
    loading: MutableState<Boolean>,
    snackbar: SnackbarHostState,
) {
    runCatching { repo.delete(target.id, uid) }.onSuccess {
        reload(userRepo, orgId, repo, windows, loading)
    }.onFailure {
        // When the exception has no message, the text ends with "try again." instead.
        snackbar.showSnackbar("Couldn't remove: ${it.message ?: "try again."}")
    }
}

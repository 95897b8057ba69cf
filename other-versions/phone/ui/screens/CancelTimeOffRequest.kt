/*
 * Cancels one time-off request through the repository and calls reload with the shared org,
 * request, balance and loading states only when that call does not throw. A thrown error instead
 * becomes a snackbar message. It suspends, so it must run from a coroutine.
 */
package com.tordelix.android.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.tordelix.core.model.TimeOffBalance
import com.tordelix.core.model.TimeOffRequest
import com.tordelix.core.repository.TimeOffRepository
import com.tordelix.core.repository.UserRepository

/** Cancel a time-off request, then refresh. Errors surface via the snackbar. */
internal suspend fun cancelTimeOffRequest(
    repo: TimeOffRepository,
    target: TimeOffRequest,
    uid: String,
    userRepo: UserRepository,
    orgId: MutableState<String?>,
    requests: MutableState<List<TimeOffRequest>>,
    balances: MutableState<List<TimeOffBalance>>,
    loading: MutableState<Boolean>,
    snackbar: SnackbarHostState,
) {
    // The cancel is keyed by the request's id and the caller's uid. On failure reload is skipped,
    // so this function leaves those states untouched.
    runCatching { repo.cancel(target.id, uid) }
        .onSuccess { reload(userRepo, orgId, repo, requests, balances, loading) }
        .onFailure { e ->
            snackbar.showSnackbar("Couldn't cancel: ${e.message ?: "try again."}")
        }
}

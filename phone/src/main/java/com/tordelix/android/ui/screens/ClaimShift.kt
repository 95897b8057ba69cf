package com.tordelix.android.ui.screens

import android.util.Log
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.tordelix.core.model.CoverRequest
import com.tordelix.core.repository.CoverRepository

internal suspend fun claimShift(
    repo: CoverRepository,
    target: CoverRequest,
    uid: String,
    snackbar: SnackbarHostState,
    claimingId: MutableState<String?>,
    open: MutableState<List<CoverRequest>>,
    siteNames: MutableState<Map<String, String>>,
    loading: MutableState<Boolean>,
) {
    // Both branches clear claimingId before showing a snackbar, since showSnackbar suspends until
    // the snackbar is dismissed.
    runCatching { repo.claim(target.id, uid) }
        .onSuccess { updated ->
            claimingId.value = null
            // Reload on both outcomes, since either one means the shift was claimed, before the
            // snackbar, which suspends until it is dismissed.
            reload(repo, open, siteNames, loading)
            // A null result means another user claimed the shift first.
            if (updated != null) {
                snackbar.showSnackbar("You've got it — shift claimed.")
            } else {
                snackbar.showSnackbar("That shift was just claimed by someone else.")
            }
        }
        .onFailure { e ->
            claimingId.value = null
            Log.e("OpenShifts", "claim failed", e)
            // Uses a fixed hint when the exception carries no message.
            snackbar.showSnackbar("Couldn't claim: ${e.message ?: "try again."}")
        }
}

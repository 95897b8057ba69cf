/*
 * Builds a request input from the form fields and files it. On success it hides the form and calls
 * reload with the shared states. On failure it logs the error, shows a snackbar and leaves
 * showForm unchanged.
 */
package com.tordelix.android.ui.screens

import android.util.Log
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.tordelix.core.model.TimeOffBalance
import com.tordelix.core.model.TimeOffRequest
import com.tordelix.core.model.TimeOffRequestInput
import com.tordelix.core.repository.TimeOffRepository
import com.tordelix.core.repository.UserRepository

/** File a time-off request, then close the form and refresh. Errors surface via the snackbar. */
internal suspend fun fileTimeOffRequest(
    repo: TimeOffRepository,
    org: String,
    uid: String,
    kind: String,
    start: String,
    end: String,
    hours: Double?,
    note: String,
    showForm: MutableState<Boolean>,
    userRepo: UserRepository,
    orgId: MutableState<String?>,
    requests: MutableState<List<TimeOffRequest>>,
    balances: MutableState<List<TimeOffBalance>>,
    loading: MutableState<Boolean>,
    snackbar: SnackbarHostState,
) {
    // runCatching turns any exception from file into a failed Result, so exactly one of the two
    // steps below runs.
    val result = runCatching {
        repo.file(
            TimeOffRequestInput(
                orgId = org,
                uid = uid,
                kind = kind,
                startDay = start,
                endDay = end,
                hours = hours,
                note = note,
            )
        )
    }
    result.onSuccess {
        // The form is hidden before reload is called.
        showForm.value = false
        reload(userRepo, orgId, repo, requests, balances, loading)
    }
    result.onFailure { e ->
        Log.e("TimeOff", "file failed", e)
        // A null exception message falls back to the fixed text, and showSnackbar suspends until
        // the snackbar is dismissed.
        snackbar.showSnackbar("Couldn't send: ${e.message ?: "please try again."}")
    }
}

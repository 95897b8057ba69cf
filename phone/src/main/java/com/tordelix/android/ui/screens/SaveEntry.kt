/*
 * Persists the hours form by inserting a new entry when nothing is being edited, or else updating
 * the edited entry. It then closes the form and reloads the list, and on failure it logs the error
 * and shows a snackbar. Field values are fixed at construction, while the MutableState values are
 * read when invoked.
 */
package com.tordelix.android.ui.screens

import android.util.Log

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.tordelix.core.model.FlaggedHours
import com.tordelix.core.model.FlaggedHoursInput
import com.tordelix.core.repository.FlaggedHoursRepository
import com.tordelix.core.repository.UserRepository

internal class SaveEntry(
    private val editing: MutableState<FlaggedHours?>,
    private val repo: FlaggedHoursRepository,
    private val org: String,
    private val uid: String,
    private val workOrder: String,
    private val vin: String,
    private val workedHours: Double,
    private val date: String,
    private val note: String,
    private val defaultSiteId: MutableState<String?>,
    private val showForm: MutableState<Boolean>,
    private val userRepo: UserRepository,
    private val orgId: MutableState<String?>,
    private val entries: MutableState<List<FlaggedHours>>,
    private val loading: MutableState<Boolean>,
    private val snackbar: SnackbarHostState,
) {
    suspend operator fun invoke() {
        // Reading this once keeps the insert-or-update choice and the id consistent across the
        // suspending call.
        val editingEntry = editing.value
        val result = runCatching {
            if (editingEntry == null) {
                repo.insert(
                    FlaggedHoursInput(org, uid, defaultSiteId.value, workOrder, vin, workedHours, date, note, uid),
                )
            } else {
                repo.update(editingEntry.id, uid, workOrder, vin, workedHours, date, note)
            }
        }
        if (result.isSuccess) {
            showForm.value = false
            // The reload runs only after a successful write, so a failed save leaves the form open
            // and the list unchanged.
            reloadBookedHours(userRepo, orgId, defaultSiteId, repo, entries, loading)
        }
        result.exceptionOrNull()?.let {
            Log.e("BookedHours", "save failed", it)
            snackbar.showSnackbar("Couldn't save: ${it.message ?: "please try again."}")
        }
    }
}

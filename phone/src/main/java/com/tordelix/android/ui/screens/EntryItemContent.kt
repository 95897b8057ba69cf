/*
 * Renders one lazy-list row per FlaggedHours entry and wires its edit and delete actions into
 * screen state shared with the caller.
 */
package com.tordelix.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.tordelix.core.model.FlaggedHours

internal class EntryItemContent(
    private val items: List<FlaggedHours>,
    private val editing: MutableState<FlaggedHours?>,
    private val showForm: MutableState<Boolean>,
    private val pendingDelete: MutableState<FlaggedHours?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The lazy list supplies the index, so it must lie within the bounds of items or the
        // lookup throws.
        val item = items[index]
        // Edit stores the entry and opens the form, while delete only records the entry in
        // pendingDelete.
        EntryRow(
            item,
            {
                editing.value = item
                showForm.value = true
            },
            { pendingDelete.value = item },
        )
    }
}

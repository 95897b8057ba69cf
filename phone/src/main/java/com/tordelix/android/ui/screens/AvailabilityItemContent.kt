/*
 * Draws one weekday card in the availability list. The index picks the weekday from items, and
 * byDay supplies that day's windows in start order. The card's add, edit and delete actions only
 * set the shared editing or pendingDelete state, which the screen then acts on.
 */
package com.tordelix.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.tordelix.core.model.UserAvailability

class AvailabilityItemContent(private val items: List<Int>, private val byDay: Map<Int, List<UserAvailability>>, private val editing: MutableState<Pair<Int, UserAvailability?>?>, private val pendingDelete: MutableState<UserAvailability?>) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val dow = items[index]
    // A dow with no entry gets an empty list, so its card still shows.
    val avs = byDay.get(dow).orEmpty().sortedBy { it.startMin }
    // A pair with a null window marks adding a new window for that weekday; a non-null window
    // marks editing it.
    DayCard(
      weekday = dow,
      windows = avs,
      onAdd = { editing.value = dow to null },
      onEdit = { av -> editing.value = dow to av },
      onDelete = { av -> pendingDelete.value = av },
    )
  }
}

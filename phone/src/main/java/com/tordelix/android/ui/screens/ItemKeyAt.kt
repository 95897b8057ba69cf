package com.tordelix.android.ui.screens

import com.tordelix.core.model.FlaggedHours

/** Maps a list index to the key of the item at that index. */
private class ItemKeyAt(
    private val key: (FlaggedHours) -> Any,
    private val items: List<FlaggedHours>,
) : (Int) -> Any {
    /**
     * The index must be within items, or this throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

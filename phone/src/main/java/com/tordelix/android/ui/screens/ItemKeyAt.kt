package com.tordelix.android.ui.screens

import com.tordelix.core.model.FlaggedHours

/** Maps a list index to the key of the item at that index. */
internal class ItemKeyAt(
    private val key: (FlaggedHours) -> Any,
    private val items: List<FlaggedHours>,
) : (Int) -> Any {
    /**
     * The index must be within items, or this throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

// Maps a list index to the key of the item at that position.
internal fun <T> itemKeyAt(key: (T) -> Any, items: List<T>): (Int) -> Any = { index -> key(items[index]) }

package com.tordelix.android.ui.screens

// Maps a list index to the key of the item at that position.
internal fun <T> itemKeyAt(key: (T) -> Any, items: List<T>): (Int) -> Any = { index -> key(items[index]) }

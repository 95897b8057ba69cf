package com.tordelix.android.ui.screens

// Maps a list index to the content type of the item at that position.
internal fun <T> contentTypeAt(contentType: (T) -> Any?, items: List<T>): (Int) -> Any? = { index -> contentType(items[index]) }

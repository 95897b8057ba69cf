/*
 * Adapts a per-item content-type function to the index-based lookup that lazy lists take.
 */
package com.tordelix.android.ui.screens

import com.tordelix.core.model.FlaggedHours

internal class ItemContentTypeAt(
    private val contentType: (FlaggedHours) -> Any?,
    private val items: List<FlaggedHours>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

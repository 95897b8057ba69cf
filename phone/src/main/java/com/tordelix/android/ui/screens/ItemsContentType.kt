/*
 * Turns an index into a content type by passing items[index] to contentType.
 */
package com.tordelix.android.ui.screens

internal class ItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Adapts an item-based content-type function to the index-based form that a count-based lazy list
 * items call takes, by looking the item up in items.
 */
package com.tordelix.android.ui.screens

class AvailabilityContentTypeAt(private val contentType: Function1<Any?, Any?>, private val items: List<Int>) : Function1<Int, Any?> {
  /**
   * An index outside items throws. The content type comes from the item, not the index.
   */
  override operator fun invoke(index: Int): Any? = contentType(items[index])
}

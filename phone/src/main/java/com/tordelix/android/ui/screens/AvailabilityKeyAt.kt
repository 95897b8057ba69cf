/*
 * Adapts an item-based key function to the index-based key that a count-based lazy list items call
 * expects, reading the item from items at that index. Keys must be unique within one lazy list.
 */
package com.tordelix.android.ui.screens

class AvailabilityKeyAt(private val key: Function1<Any?, Any>, private val items: List<Int>) : Function1<Int, Any> {
  /**
   * An index outside items throws. The key is computed from the item, not the index.
   */
  override operator fun invoke(index: Int): Any = key(items[index])
}

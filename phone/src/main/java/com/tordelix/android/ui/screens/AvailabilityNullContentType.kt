/*
 * A content-type function for list items that ignores its argument.
 */
package com.tordelix.android.ui.screens

/**
 * Maps every item to null, so as a contentType all items share one type.
 */
object AvailabilityNullContentType : Function1<Any?, Any?> {
  override operator fun invoke(item: Any?): Any? = null
}

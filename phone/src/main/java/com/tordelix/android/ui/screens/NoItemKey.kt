/*
 * A function object that ignores its argument and always returns null.
 */
package com.tordelix.android.ui.screens

private object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

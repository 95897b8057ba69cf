package com.tordelix.android.nav

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Signals that a specific conversation should be opened in the thread screen.
 *
 * Holds the pending conversation ID until the screen that handles it
 * calls [consume].
 */
object NavigationCoordinator {
    /**
     * The latest ID wins; setting the same ID again emits nothing new, since StateFlow skips equal
     * values.
     */
    val pendingConversationId = MutableStateFlow<String?>(null)

    fun openConversation(id: String) {
        pendingConversationId.value = id
    }

    fun consume() {
        pendingConversationId.value = null
    }
}

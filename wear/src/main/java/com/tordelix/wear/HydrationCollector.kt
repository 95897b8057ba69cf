/*
 * Stores each snapshot emitted by a flow into Compose state and sets the hydrated flag, which
 * becomes true on the first emission.
 */
package com.tordelix.wear

import androidx.compose.runtime.MutableState
import com.tordelix.wear.sync.WatchSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class HydrationCollector(
    private val snapState: MutableState<WatchSnapshot>,
    private val hydratedState: MutableState<Boolean>,
) : FlowCollector<WatchSnapshot> {
    override suspend fun emit(value: WatchSnapshot) {
        snapState.value = value
        hydratedState.value = true
    }
}

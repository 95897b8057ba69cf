package com.tordelix.wear

import androidx.compose.runtime.MutableState
import com.tordelix.wear.sync.WatchSnapshot
import com.tordelix.wear.sync.WearPhoneSync

suspend fun toggleClock(
    sync: WearPhoneSync,
    snapState: MutableState<WatchSnapshot>,
) {
    // Flip the local state first, then ask the phone for the new state.
    snapState.value = snapState.value.copy(isClockedIn = !snapState.value.isClockedIn)
    // Reads the flipped value, so the phone receives the target state, not the previous one.
    sync.requestClockToggle(snapState.value.isClockedIn)
}

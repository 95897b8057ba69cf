/*
 * Bundles the zone and three state holders so that the schedule load can run as a suspend call
 * inside a coroutine scope.
 */
package com.tordelix.android.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import java.time.ZoneId

/** Effect that loads the shifts for the schedule screen. */
private data class ShiftLoader(
    val zone: ZoneId,
    val loading: MutableState<Boolean>,
    val error: MutableState<String?>,
    val shifts: MutableState<List<ShiftItem>>,
) {
    suspend operator fun CoroutineScope.invoke() {
        // Passes every field through unchanged, in declaration order.
        loadSchedule(zone, loading, error, shifts)
    }
}

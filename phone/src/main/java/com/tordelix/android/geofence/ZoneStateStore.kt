/*
 * Persists, per zone id, a committed hysteresis state plus an optional pending state and its start
 * time, all in private shared preferences under keys suffixed with the zone id. Committing via
 * setState also drops the pending pair, so any debounce starts fresh after each commit.
 */
package com.tordelix.android.geofence

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Geofence zone hysteresis state + debounce persistence.
 */
class ZoneStateStore(ctx: Context) {
    enum class State { Unknown, InsideEnter, Between, OutsideExit }

    private val prefs = ctx.applicationContext.getSharedPreferences("lh_zone_state", Context.MODE_PRIVATE)

    fun state(zoneId: String): State {
        val raw = prefs.getString("state.$zoneId", null) ?: return State.Unknown
        // Unrecognised stored names fall back to Unknown rather than throwing.
        return runCatching { State.valueOf(raw) }.getOrDefault(State.Unknown)
    }

    fun setState(zoneId: String, state: State) {
        prefs.edit {
            putString("state.$zoneId", state.name)
            remove("pending.$zoneId")
            remove("pendingState.$zoneId")
        }
    }

    fun pendingState(zoneId: String): State? {
        val raw = prefs.getString("pendingState.$zoneId", null) ?: return null
        // An unrecognised name reads as no pending state.
        return runCatching { State.valueOf(raw) }.getOrNull()
    }

    /**
     * Yields 0 when nothing is pending.
     */
    fun pendingSince(zoneId: String): Long = prefs.getLong("pending.$zoneId", 0L)

    fun setPending(zoneId: String, state: State, sinceMs: Long) {
        prefs.edit {
            putString("pendingState.$zoneId", state.name)
            putLong("pending.$zoneId", sinceMs)
        }
    }

    fun clearPending(zoneId: String) {
        prefs.edit {
            remove("pending.$zoneId")
            remove("pendingState.$zoneId")
        }
    }
}

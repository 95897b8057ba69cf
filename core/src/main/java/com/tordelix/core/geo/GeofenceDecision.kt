package com.tordelix.core.geo

/**
 * Pure inside-enter / outside-exit / between-buffer classification, plus
 * a dwell-window state machine that debounces brief boundary crossings.
 */
object GeofenceDecision {

    enum class Zone { Unknown, InsideEnter, Between, OutsideExit }

    /** Map a signed distance (or [Geo.signedDistanceToPolygonEdge]) into a [Zone]. */
    fun classify(signedDistanceM: Double, enterBufferM: Int, exitBufferM: Int): Zone = when {
        // With enter 10 and exit 20: −15 is InsideEnter, 25 is OutsideExit, and 5 is Between.
        signedDistanceM <= -enterBufferM.toDouble() -> Zone.InsideEnter
        signedDistanceM >= exitBufferM.toDouble() -> Zone.OutsideExit
        else -> Zone.Between
    }

    fun classify(lat: Double, lng: Double, zone: ZoneSpec): Zone {
        val sd = Geo.signedDistanceToPolygonEdge(lat, lng, zone.ring)
        return classify(sd, zone.enterBufferM, zone.exitBufferM)
    }

    /**
     * State-machine result for [step].
     */
    sealed interface Transition {
        data object NoChange : Transition
        data class StartPending(val target: Zone, val sinceMs: Long) : Transition
        data object Waiting : Transition
        data class Commit(
            val from: Zone,
            val to: Zone,
            val dwellObservedS: Long,
        ) : Transition
    }

    /**
     * Pure dwell-window state machine. The caller is responsible for
     * storing the state across calls.
     */
    fun step(
        observed: Zone,
        committedState: Zone,
        pendingState: Zone?,
        pendingSinceMs: Long,
        nowMs: Long,
        enterDwellS: Int,
        exitDwellS: Int,
    ): Transition {
        if (observed == committedState) return Transition.NoChange
        // A new or changed target restarts the dwell clock at nowMs. The caller must store
        // observed and nowMs as the pending values.
        if (pendingState != observed) return Transition.StartPending(observed, nowMs)
        val required = when (observed) {
            Zone.InsideEnter -> enterDwellS * 1_000L
            Zone.OutsideExit -> exitDwellS  * 1_000L
            else -> 0L
        }
        val elapsed = nowMs - pendingSinceMs
        return if (elapsed >= required) {
            Transition.Commit(
                from = committedState,
                to = observed,
                dwellObservedS = elapsed / 1_000L,
            )
        } else {
            Transition.Waiting
        }
    }

    /**
     * Maps (`from`, `to`) to a clock event literal, or `null` when no
     * clock event should be written.
     */
    fun clockEvent(from: Zone, to: Zone): String? = when {
        to == Zone.InsideEnter -> "auto_clock_in"
        // An exit whose from zone is Unknown or OutsideExit writes no event.
        to == Zone.OutsideExit && (from == Zone.InsideEnter || from == Zone.Between) -> "auto_clock_out"
        else -> null
    }
}

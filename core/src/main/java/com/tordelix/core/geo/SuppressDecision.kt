package com.tordelix.core.geo

/**
 * Pure suppression policy for the test drive heuristic.
 */
object SuppressDecision {

    enum class Decision { SUPPRESS, FIRE }

    data class Result(val decision: Decision, val reason: String)

    /**
     * @param hasOpenTestDrive An open test drive already exists for the user.
     * @param hasActiveShift  User currently has an open clock-in row.
     * @param insideCorridor  Most recent fused fix is within the corridor.
     * @param minutesSinceClockIn Minutes since the active clock-in event.
     * @param shiftThresholdMin Configured shift suppression threshold.
     */
    fun evaluate(
        hasOpenTestDrive: Boolean,
        hasActiveShift: Boolean,
        insideCorridor: Boolean,
        minutesSinceClockIn: Double,
        shiftThresholdMin: Double = 90.0,
    ): Result = when {
        /**
         * Checked first, so an open test drive suppresses even without a shift.
         */
        hasOpenTestDrive -> Result(Decision.SUPPRESS, "explicit_test_drive")
        hasActiveShift && insideCorridor ->
            Result(Decision.SUPPRESS, "inside_corridor_during_shift")
        /**
         * The threshold is inclusive, so exactly 90 minutes still suppresses.
         */
        hasActiveShift && minutesSinceClockIn <= shiftThresholdMin ->
            Result(Decision.SUPPRESS, "under_shift_threshold")
        hasActiveShift -> Result(Decision.FIRE, "shift_active_but_threshold_exceeded")
        else -> Result(Decision.FIRE, "no_shift_no_corridor")
    }
}

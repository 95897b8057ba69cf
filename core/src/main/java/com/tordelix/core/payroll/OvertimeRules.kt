/*
 * Holds daily and weekly overtime thresholds in hours, a seventh-consecutive-day flag and a
 * week-start value, with two preset instances in the companion.
 */
package com.tordelix.core.payroll

/** The shop's daily/weekly overtime thresholds. */
data class OvertimeRules(
    val dailyOvertimeAfterHours: Double,
    val dailyDoubleTimeAfterHours: Double,
    val weeklyOvertimeAfterHours: Double,
    /** Whether the seventh-consecutive-day rule applies. */
    val seventhConsecutiveDayRule: Boolean,
    val weekStartDayOfWeek: Int,
) {
    companion object {
        val california = OvertimeRules(
            dailyOvertimeAfterHours = 8.0,
            dailyDoubleTimeAfterHours = 12.0,
            weeklyOvertimeAfterHours = 40.0,
            seventhConsecutiveDayRule = true,
            weekStartDayOfWeek = 0,
        )
        /**
         * Positive infinity for both daily thresholds means no finite count of hours exceeds them,
         * leaving 40 weekly hours as the only finite threshold.
         */
        val federal = OvertimeRules(
            dailyOvertimeAfterHours = Double.POSITIVE_INFINITY,
            dailyDoubleTimeAfterHours = Double.POSITIVE_INFINITY,
            weeklyOvertimeAfterHours = 40.0,
            seventhConsecutiveDayRule = false,
            weekStartDayOfWeek = 0,
        )
    }
}

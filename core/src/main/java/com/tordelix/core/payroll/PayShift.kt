/*
 * Holds one user's shift with a nullable end, break, rest and lunch minutes, periods, overruns and
 * an open flag.
 */
package com.tordelix.core.payroll

import java.time.Instant

data class PayShift(
    val userId: String,
    val siteId: String?,
    val start: Instant,
    val end: Instant?,
    val breakMinutes: Double,
    val restMinutes: Double,
    val lunchMinutes: Double,
    val periods: List<BreakPeriod>,
    val overruns: List<Overrun>,
    val open: Boolean,
)

package com.tordelix.core.payroll

import java.time.Instant

/** An actual-clock break on the event timeline. */
data class BreakPeriod(val type: BreakType, val start: Instant, val end: Instant, val minutes: Double, val offsetMinutes: Double)

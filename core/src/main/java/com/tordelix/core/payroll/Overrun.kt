/*
 * Pairs a break type's actual minutes with its allotted minutes.
 */
package com.tordelix.core.payroll

data class Overrun(
    val type: BreakType,
    val actualMinutes: Double,
    val allottedMinutes: Double,
)

/*
 * Pairs a shift with its computed hour split, meal penalty hours and cents, and meal compliance.
 */
package com.tordelix.core.payroll

data class ShiftHours(
    val shift: PayShift,
    val totalHours: Double,
    val regularHours: Double,
    val overtimeHours: Double,
    val doubleTimeHours: Double,
    val mealPenaltyHours: Double,
    val mealPenaltyPayCents: Long,
    val mealCompliance: MealCompliance,
)

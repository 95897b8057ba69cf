package com.tordelix.core.payroll

/** Per-day meal-break compliance. */
data class MealCompliance(
    /** First meal: whether it is required and whether it was violated. */
    val firstMealRequired: Boolean,
    val firstMealViolation: Boolean,
    /** Second meal: whether it is required and whether it was violated. */
    val secondMealRequired: Boolean,
    val secondMealViolation: Boolean,
    /** Human-readable reasons, in order. */
    val reasons: List<String>,
)

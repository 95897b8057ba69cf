package com.tordelix.core.payroll

/** Which break penalties are enabled. */
data class BreakPenaltyPolicy(val mealEnabled: Boolean, val restEnabled: Boolean)

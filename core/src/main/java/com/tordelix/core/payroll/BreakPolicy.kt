package com.tordelix.core.payroll

/**
 * From resolveBreakPolicy every part is filled, with missing parts taken from
 * DEFAULT_BREAK_POLICY.
 */
data class BreakPolicy(val rest: BreakLegPolicy, val lunch: BreakLegPolicy, val penalties: BreakPenaltyPolicy)

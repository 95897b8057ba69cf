/*
 * Builds a complete break policy from loosely typed JSON. Each field of the right type is taken,
 * and any other field falls back to the matching default. resolveBreakPolicy reads the top level
 * and the penalties object, and hands each leg to resolveLeg.
 */
package com.tordelix.core.payroll

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

data class BreakPolicy(val rest: BreakLegPolicy, val lunch: BreakLegPolicy, val penalties: BreakPenaltyPolicy)

/**
 * The fallback for every field the JSON omits or gets wrong, and the whole result for non-object
 * input.
 */
val DEFAULT_BREAK_POLICY = BreakPolicy(
    rest = BreakLegPolicy(paid = true, minutes = 10.0),
    lunch = BreakLegPolicy(paid = false, minutes = 30.0),
    penalties = BreakPenaltyPolicy(mealEnabled = true, restEnabled = false),
)

private fun resolveLeg(raw: JsonElement?, fallback: BreakLegPolicy): BreakLegPolicy {
    val obj = raw as? JsonObject ?: return fallback
    val paid = (obj["paid"] as? JsonPrimitive)?.booleanOrNull ?: fallback.paid
    /**
     * Negative, NaN or infinite minutes also fall back, so 10.0 stays 10.0 but -5 takes the
     * fallback's value.
     */
    val minutes = (obj["minutes"] as? JsonPrimitive)?.doubleOrNull
        ?.takeIf { it.isFinite() && it >= 0 } ?: fallback.minutes
    return BreakLegPolicy(paid, minutes)
}

/**
 * Normalizes a possibly-partial/garbage break policy value, deep-merged over
 * [DEFAULT_BREAK_POLICY], so a null/partially-filled policy still produces a
 * full, valid policy. Never throws: any non-object input returns the defaults.
 */
fun resolveBreakPolicy(raw: JsonElement?): BreakPolicy {
    val obj = raw as? JsonObject ?: return DEFAULT_BREAK_POLICY
    // A missing or non-object penalties entry leaves pen null, so both flags take their defaults.
    val pen = obj["penalties"] as? JsonObject
    return BreakPolicy(
        rest = resolveLeg(obj["rest"], DEFAULT_BREAK_POLICY.rest),
        lunch = resolveLeg(obj["lunch"], DEFAULT_BREAK_POLICY.lunch),
        penalties = BreakPenaltyPolicy(
            mealEnabled = (pen?.get("meal_enabled") as? JsonPrimitive)?.booleanOrNull ?: DEFAULT_BREAK_POLICY.penalties.mealEnabled,
            restEnabled = (pen?.get("rest_enabled") as? JsonPrimitive)?.booleanOrNull ?: DEFAULT_BREAK_POLICY.penalties.restEnabled,
        ),
    )
}

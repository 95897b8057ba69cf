package com.tordelix.core.payroll

import kotlin.math.roundToLong

/**
 * Flat-rate piece-rate pay: computes the per-week breakdown, topping up to the
 * minimum wage and adding overtime, double-time and meal penalties at the
 * effective hourly rate.
 */
object FlatRate {

    /** Minimum hourly wage floor, in cents. */
    const val DEFAULT_MIN_WAGE_CENTS: Long = 1600L

    fun weekPay(
        flaggedTotal: Double,
        flatRateCents: Long,
        realClockHours: Double,
        overtimeHours: Double,
        doubleTimeHours: Double,
        minWageCents: Long = DEFAULT_MIN_WAGE_CENTS,
        mealViolations: Int = 0,
    ): FlatRatePay {
        val flatRatePayCents = (flatRateCents * flaggedTotal).roundToLong()
        // Top-up only covers a shortfall against minWage × real hours: 1600 × 8.0 = 12800, flat
        // pay 10000, makeup 2800.
        val minWageMakeupCents = maxOf(0L, (minWageCents * realClockHours).roundToLong() - flatRatePayCents)
        val beyondHoursCents = flatRatePayCents + minWageMakeupCents
        // With zero real hours the rate is 0.0, so overtime, double time and meal penalties are
        // all zero.
        val effectiveRateCents = if (realClockHours > 0) beyondHoursCents / realClockHours else 0.0
        // Overtime adds half the effective rate per hour and double time adds a full rate.
        val overtimeCents = (0.5 * effectiveRateCents * overtimeHours).roundToLong()
        val doubletimeCents = (1.0 * effectiveRateCents * doubleTimeHours).roundToLong()
        // Each violation pays one effective hour, rounded before multiplying: 12800 / 8.0 = 1600,
        // two violations = 3200.
        val mealPenaltyCents = if (mealViolations > 0) mealViolations * effectiveRateCents.roundToLong() else 0L
        val totalCents = beyondHoursCents + overtimeCents + doubletimeCents + mealPenaltyCents
        return FlatRatePay(
            flaggedTotal, flatRatePayCents, minWageMakeupCents, beyondHoursCents,
            effectiveRateCents, overtimeCents + doubletimeCents, mealPenaltyCents, totalCents,
        )
    }
}

package com.tordelix.core.payroll

/** Flat-rate pay breakdown for a range. */
data class FlatRatePay(
    /** Sum of flagged hours. */
    val flaggedTotal: Double,
    /** Pay from flagged jobs, cents. */
    val flaggedPayCents: Long,
    /** Top-up, cents. */
    val topupCents: Long,
    /** Straight-time pay, cents. */
    val straightCents: Long,
    /** Regular hourly rate, cents. */
    val regularRateCents: Double,
    /** Overtime premium, cents. */
    val overtimePremiumCents: Long,
    /** Missed-meal premiums, cents. */
    val mealPremiumCents: Long,
    /** Total pay, cents. */
    val totalCents: Long,
)

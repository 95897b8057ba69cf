/*
 * Carries an organization's pay cycle, pay period anchor, timezone and clock-photo requirement as
 * serializable settings.
 */
package com.tordelix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys that are absent from the input JSON take the default values below.
 */
@Serializable
data class OrgPaySettings(
    @SerialName("pay_cycle") val payCycle: String = "biweekly",
    @SerialName("pay_period_anchor") val payPeriodAnchor: String = "2026-01-04",
    val timezone: String = "America/Los_Angeles",
    @SerialName("require_clock_photo") val requireClockPhoto: Boolean = false
)

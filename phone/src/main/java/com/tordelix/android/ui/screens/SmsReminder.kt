/*
 * Describes one SMS reminder as a serializable record whose snake_case property names serve as its
 * JSON keys.
 */
package com.tordelix.android.ui.screens

import kotlinx.serialization.Serializable

/**
 * Input lacking message, trigger_kind or offset_minutes decodes to null, "fixed_time" and null
 * respectively.
 */
@Serializable
data class SmsReminder(
    val id: String,
    val kind: String,
    val enabled: Boolean,
    val time_of_day: String,
    val days_of_week: List<Int>,
    val message: String? = null,
    val timezone: String,
    val trigger_kind: String = "fixed_time",
    val offset_minutes: Int? = null,
)

/*
 * Holds a serializable reminder payload; its snake_case property names serve as the default field
 * names when encoded.
 */
package com.tordelix.android.ui.screens

import kotlinx.serialization.Serializable

@Serializable
internal data class NewReminder(
    val user_id: String = "",
    val kind: String,
    val enabled: Boolean = true,
    val time_of_day: String,
    val days_of_week: List<Int>,
    val timezone: String,
    val trigger_kind: String,
    val offset_minutes: Int? = null,
    val message: String? = null,
)

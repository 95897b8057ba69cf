package com.tordelix.android.ui.screens

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One `user_shifts` row, as the schedule reads it; the shift's end and site may be unset. */
@Serializable
internal data class UserShiftRow(
    val id: String,
    @SerialName("site_id") val siteId: String? = null,
    @SerialName("starts_at") val startsAt: String,
    @SerialName("ends_at") val endsAt: String? = null,
    val status: String? = null,
)

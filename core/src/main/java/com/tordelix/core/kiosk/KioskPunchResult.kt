package com.tordelix.core.kiosk

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoded result of one kiosk call.
 */
@Serializable
data class KioskPunchResult(
    @SerialName("user_id") val userId: String,
    @SerialName("full_name") val fullName: String? = null,
    @SerialName("event_id") val eventId: String? = null,
)

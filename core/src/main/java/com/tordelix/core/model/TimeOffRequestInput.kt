package com.tordelix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A new time-off request, as inserted; the server sets id and status. */
@Serializable
data class TimeOffRequestInput(
    @SerialName("org_id") val orgId: String,
    @SerialName("user_id") val uid: String,
    val kind: String,
    @SerialName("starts_on") val startDay: String,
    @SerialName("ends_on") val endDay: String,
    val hours: Double? = null,
    val note: String? = null,
)

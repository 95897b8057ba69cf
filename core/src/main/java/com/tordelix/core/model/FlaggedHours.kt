package com.tordelix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One stored row of `flagged_hours` (see [FlaggedHoursInput] for what is written). */
@Serializable
data class FlaggedHours(
    val id: String,
    @SerialName("org_id") val orgId: String,
    @SerialName("user_id") val userId: String,
    @SerialName("site_id") val siteId: String? = null,
    @SerialName("work_order") val workOrder: String,
    @SerialName("vehicle_vin") val vehicleVin: String? = null,
    @SerialName("flagged_hours") val flaggedHours: Double,
    @SerialName("occurred_on") val occurredOn: String,
    val note: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
)

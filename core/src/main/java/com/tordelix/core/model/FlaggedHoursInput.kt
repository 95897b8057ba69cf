/*
 * Holds one record of flagged hours against a work order, mapped to snake_case keys.
 */
package com.tordelix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the nullable fields default to null, so only they may be missing when decoding; occurredOn
 * stays an unparsed string.
 */
@Serializable
data class FlaggedHoursInput(
    @SerialName("org_id") val orgId: String,
    @SerialName("user_id") val userId: String,
    @SerialName("site_id") val siteId: String? = null,
    @SerialName("work_order") val workOrder: String,
    @SerialName("vehicle_vin") val vehicleVin: String? = null,
    @SerialName("flagged_hours") val flaggedHours: Double,
    @SerialName("occurred_on") val occurredOn: String,
    val note: String? = null,
    @SerialName("created_by") val createdBy: String,
)
